package cn.veldera.lib.wozapi.model2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * GetAppCfg reply. No caller reads its keys yet, so all of them are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DpsAppNetCfg {
}

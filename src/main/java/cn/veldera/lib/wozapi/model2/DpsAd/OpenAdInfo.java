package cn.veldera.lib.wozapi.model2.DpsAd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One TV banner of OpenAd/GetTvBanner. Public fields bind to JSON keys of the same names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OpenAdInfo {
    public int id;
    public String title;
    public String imgUrl;
    public String linkUrl;
}

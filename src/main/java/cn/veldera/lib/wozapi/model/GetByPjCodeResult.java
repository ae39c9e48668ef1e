/*
 * Same public fields as StartUpResult, with unknown JSON keys ignored.
 */
package cn.veldera.lib.wozapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetByPjCodeResult    extends StartUpResult {
}

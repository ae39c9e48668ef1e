package cn.veldera.lib.wozapi.i;

/**
 * 混淆的时候，不对接口混淆
 */
public interface INotObfuscated {
}

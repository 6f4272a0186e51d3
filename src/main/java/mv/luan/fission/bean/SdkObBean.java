package mv.luan.fission.bean;

/**
 * Empty bean held by SdkDataBean.
 */
public class SdkObBean {
}

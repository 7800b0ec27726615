package app.util;

public final class TrackingBeanFactory extends f.x.c.j_2<com.aldanix.nav.bean.DataTrackingBean> implements f.x.b.a<com.aldanix.nav.bean.DataTrackingBean> {
  public static final TrackingBeanFactory instance = new TrackingBeanFactory();

  public TrackingBeanFactory() {
    super(0);
  }

  /**
   * Each call returns a new, empty DataTrackingBean.
   */
  @Override
  public final com.aldanix.nav.bean.DataTrackingBean c() {
    return new com.aldanix.nav.bean.DataTrackingBean();
  }
}

/*
 * Builds a fresh DataTrackingBean each time it is invoked; DataTrackingManager gives the shared
 * instance to a lazy delegate, so only one bean is created per manager.
 */
package app.util;

public final class TrackingBeanFactory extends kotlin.jvm.internal.Lambda<com.aldanix.nav.bean.DataTrackingBean> implements kotlin.jvm.functions.Function0<com.aldanix.nav.bean.DataTrackingBean> {
  public static final TrackingBeanFactory instance = new TrackingBeanFactory();

  public TrackingBeanFactory() {
    super(0);
  }

  @Override
  public final com.aldanix.nav.bean.DataTrackingBean invoke() {
    return new com.aldanix.nav.bean.DataTrackingBean();
  }
}

package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.bean.UserInfoData;

import e.a.a.b;
import e.a.a.p.a;
import e.a.a.p.p.j_2;
import e.a.a.p.p.q;
import e.a.a.t.f_2;
import e.a.a.t.g_2;
import e.a.a.t.k.h_2;

public class UserInfoDisplayUtil {

    /**
     * Does nothing when the view or context is null. The local icon follows VIP state: the VIP
     * header icon for VIPs, the login avatar for everyone else.
     */
    public static void loadAvatar(ImageView avatarView, UserInfoData userInfo, Context context) {
        if (avatarView == null || context == null) {
            return;
        }
        
        int avatarResId = VipManager.companion.getInstance().isVip() 
                ? R.mipmap.icon_header_vip 
                : R.mipmap.icon_avatar_login;
        
        final String avatarUrl;
        if (userInfo != null && userInfo.getUser() != null && !TextUtils.isEmpty(userInfo.getUser().getAvatar())) {
            avatarUrl = userInfo.getUser().getAvatar();
            LogUtil.logDebug("UserInfoDisplayUtil", "avatarUrl: " + avatarUrl);
            
            // The icon is set synchronously first, so the view shows the right image even if the
            // request below throws or never completes.
            avatarView.setImageResource(avatarResId);
            try {
                b.t(context)
                    .u(avatarUrl)
                    .a(new g_2()
                        .V(avatarResId)
                        .i(avatarResId)
                        .j(avatarResId)
                        .g(j_2.a_4)
                        .d())
                    .x0(new f_2<Drawable>() {
                        @Override
                        public boolean b(q exception, Object model, h_2<Drawable> target, boolean isFirstResource) {
                            LogUtil.logError("UserInfoDisplayUtil", "头像加载失败 - URL: " + avatarUrl, exception);
                            if (exception != null) {
                                LogUtil.logError("UserInfoDisplayUtil", "错误详情: " + exception.getMessage());
                                java.util.List<Throwable> rootCauses = exception.f();
                                for (Throwable cause : rootCauses) {
                                    LogUtil.logError("UserInfoDisplayUtil", "根因: " + cause.getClass().getSimpleName() + " - " + cause.getMessage());
                                }
                            }
                            return false;
                        }

                        @Override
                        public boolean a(Drawable resource, Object model, h_2<Drawable> target, a dataSource, boolean isFirstResource) {
                            LogUtil.logDebug("UserInfoDisplayUtil", "头像加载成功 - URL: " + avatarUrl + ", dataSource: " + dataSource);
                            return false;
                        }
                    })
                    .v0(avatarView);
            } catch (IllegalArgumentException e) {
                LogUtil.logError("UserInfoDisplayUtil", "Glide 加载头像异常，可能 Activity 已销毁", e);
            }
        } else {
            avatarView.setImageResource(avatarResId);
        }
    }

    public static void bindUserName(TextView userNameView, UserInfoData userInfo) {
        if (userNameView == null) {
            return;
        }
        
        // The name colour is gold for VIPs and black otherwise. It is applied even when userInfo
        // is null.
        boolean isVip = VipManager.companion.getInstance().isVip();
        userNameView.setTextColor(Color.parseColor(isVip ? "#BD8919" : "#000000"));
        if (userInfo != null && userInfo.getUser() != null) {
            String userName = userInfo.getUser().getUser_name();
            // user_name takes precedence and nickname is the fallback. If both are empty, the view
            // keeps whatever text it had.
            if (TextUtils.isEmpty(userName)) {
                userName = userInfo.getUser().getNickname();
            }
            if (!TextUtils.isEmpty(userName)) {
                userNameView.setText(userName);
            }
        }
    }

    public static void updateUserInfo(TextView userNameView, ImageView avatarView, UserInfoData userInfo) {
        // Any exception from either step is logged and swallowed. If bindUserName fails, the
        // avatar is not loaded. The avatar uses the application context.
        try {
            bindUserName(userNameView, userInfo);
            loadAvatar(avatarView, userInfo, AppContext.getApplication());
        } catch (Exception e) {
            LogUtil.logError("UserInfoDisplayUtil", "更新用户信息失败", e);
            e.printStackTrace();
        }
    }
}

/*
 * Fills a user-name TextView and an avatar ImageView from UserInfoData, styling both by the VIP
 * state from VipManager. updateUserInfo runs the name first and then the avatar with the
 * application context, and logs any exception instead of passing it on. The avatar shows a VIP or
 * standard default image at once; when the user has an avatar URL, Glide loads it circle-cropped
 * over that default.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.bean.UserInfoData;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class UserInfoDisplayUtil {

    public static void loadAvatar(ImageView avatarView, UserInfoData userInfo, Context context) {
        // A null user is not a reason to stop; only a missing view or context is.
        if (avatarView == null || context == null) {
            return;
        }
        
        int avatarResId = VipManager.getInstance().isVip() 
                ? R.mipmap.icon_header_vip 
                : R.mipmap.icon_avatar_login;
        
        final String avatarUrl;
        if (userInfo != null && userInfo.getUser() != null && !TextUtils.isEmpty(userInfo.getUser().getAvatar())) {
            avatarUrl = userInfo.getUser().getAvatar();
            AppLog.logDebug("UserInfoDisplayUtil", "avatarUrl: " + avatarUrl);
            
            // Sets the default before the request starts, so the view never keeps an image from an
            // earlier user while loading.
            avatarView.setImageResource(avatarResId);
            try {
                // Uses the VIP-dependent default as placeholder, error and fallback image, and
                // caches both source and transformed images on disk.
                Glide.with(context)
                    .load(avatarUrl)
                    .apply(new RequestOptions()
                        .placeholder(avatarResId)
                        .error(avatarResId)
                        .fallback(avatarResId)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .circleCrop())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                            AppLog.logError("UserInfoDisplayUtil", "头像加载失败 - URL: " + avatarUrl, exception);
                            if (exception != null) {
                                AppLog.logError("UserInfoDisplayUtil", "错误详情: " + exception.getMessage());
                                java.util.List<Throwable> rootCauses = exception.getRootCauses();
                                for (Throwable cause : rootCauses) {
                                    AppLog.logError("UserInfoDisplayUtil", "根因: " + cause.getClass().getSimpleName() + " - " + cause.getMessage());
                                }
                            }
                            // Returning false lets Glide still show the error drawable; the
                            // listener only logs the URL and each root cause.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            AppLog.logDebug("UserInfoDisplayUtil", "头像加载成功 - URL: " + avatarUrl + ", dataSource: " + dataSource);
                            // Returning false lets Glide put the loaded image into the view as
                            // usual.
                            return false;
                        }
                    })
                    .into(avatarView);
            } catch (IllegalArgumentException e) {
                // Glide.with rejects a destroyed Activity with this exception; the default image
                // set above then stays.
                AppLog.logError("UserInfoDisplayUtil", "Glide 加载头像异常，可能 Activity 已销毁", e);
            }
        } else {
            avatarView.setImageResource(avatarResId);
        }
    }

    public static void bindUserName(TextView userNameView, UserInfoData userInfo) {
        if (userNameView == null) {
            return;
        }
        
        boolean isVip = VipManager.getInstance().isVip();
        // VIP names are drawn in #BD8919, all others in black, even when no user data is present.
        userNameView.setTextColor(Color.parseColor(isVip ? "#BD8919" : "#000000"));
        if (userInfo != null && userInfo.getUser() != null) {
            String userName = userInfo.getUser().getUser_name();
            // user_name is preferred and nickname is the fallback; when both are empty the view
            // keeps its old text.
            if (TextUtils.isEmpty(userName)) {
                userName = userInfo.getUser().getNickname();
            }
            if (!TextUtils.isEmpty(userName)) {
                userNameView.setText(userName);
            }
        }
    }

    public static void updateUserInfo(TextView userNameView, ImageView avatarView, UserInfoData userInfo) {
        try {
            bindUserName(userNameView, userInfo);
            loadAvatar(avatarView, userInfo, AppContext.getContext());
        } catch (Exception e) {
            AppLog.logError("UserInfoDisplayUtil", "更新用户信息失败", e);
            e.printStackTrace();
        }
    }
}

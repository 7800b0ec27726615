/*
 * Singleton that fronts three backend calls through NavApi and keeps their results. VIP info and
 * the H5 token sit in fields tagged with the Authorization string of the account that loaded them,
 * and every read compares that tag with currentAccount, so a switched or logged-out account sees
 * null. User info goes to the "user" preferences table as JSON instead. isVip and getVipConfig
 * read only the cache, so they report defaults until loadVip has succeeded for the current
 * account.
 */
package app.util;

import android.text.TextUtils;

import com.aldanix.nav.bean.H5tokenData;
import com.aldanix.nav.bean.UserInfoData;
import com.aldanix.nav.bean.VipData;
import com.aldanix.nav.http.ApiResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.api.ApiCallback;
import app.api.NavApi;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * VIP info, user info and the H5 token from the backend. VIP info and the token are kept in
 * memory for the account that loaded them (its Authorization); user info is kept in the "user"
 * table like the other screens do.
 */
public class VipManager {

    /**
     * Created lazily by getInstance.
     */
    public static VipManager instance;

    public VipData vipData;
    public H5tokenData h5Token;
    /** Authorization the cached VIP info and token belong to. */
    public String vipOwner;
    /**
     * Authorization the cached H5 token belongs to; set by setH5Token.
     */
    public String tokenOwner;

    /**
     * synchronized so two first callers cannot create two instances.
     */
    public static synchronized VipManager getInstance() {
        if (instance == null) {
            instance = new VipManager();
        }
        return instance;
    }

    public static String currentAccount() {
        // An empty string when no one is logged in, which makes every owner check below fail.
        return SpHelper.getString("user", "user_authorization", "");
    }

    /**
     * Cached VIP info of the logged-in account, or null.
     */
    public VipData getVipData() {
        String account = currentAccount();
        // vipOwner is null before the first successful load, and null never equals the account
        // string.
        if (TextUtils.isEmpty(account) || !account.equals(vipOwner)) {
            return null;
        }
        return vipData;
    }

    /**
     * VIP only when the server's info for this account has an entry with is_vip set whose
     * expired_at is still ahead of the (server-synced) clock. No info means not VIP.
     */
    public boolean isVip() {
        VipData data = getVipData();
        if (data == null || data.getVip() == null) {
            return false;
        }
        long now = DeviceInfo.getCurrentTime();
        for (VipData.Vip vip : data.getVip()) {
            // One qualifying entry is enough; null entries and entries with is_vip false are
            // skipped, and an expiry that parses to 0 is never after now.
            if (vip != null && vip.isIs_vip() && parseExpiry(vip.getExpired_at()) > now) {
                return true;
            }
        }
        return false;
    }

    /**
     * expired_at is "yyyy-MM-dd HH:mm:ss"; a bare date runs to the end of that day. Unreadable
     * values give 0, which is never ahead of the clock.
     */
    public static long parseExpiry(String expiredAt) {
        if (TextUtils.isEmpty(expiredAt)) {
            return 0L;
        }
        String text = expiredAt.trim();
        try {
            SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            full.setLenient(false);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            return full.parse(text).getTime();
        } catch (ParseException e) {
            try {
                SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
                day.setLenient(false);
                Date date = day.parse(text);
                // Adds 86,400,000 ms, so a bare date expires at the midnight that starts the next
                // day, in the device's time zone.
                return date.getTime() + 24L * 60 * 60 * 1000;
            } catch (ParseException e2) {
                AppLog.logError("VipManager", "unreadable expired_at: " + expiredAt);
                return 0L;
            }
        }
    }

    /**
     * With refresh false a cached result is handed back at once; otherwise the server is asked.
     * The callback gets the new info, or null when the request fails (the cache is then kept).
     */
    public void loadVip(boolean refresh, final Function1<? super VipData, Unit> callback) {
        VipData cached = getVipData();
        // A refresh, or no cache for the current account, falls through to the network.
        if (!refresh && cached != null) {
            if (callback != null) {
                callback.invoke(cached);
            }
            return;
        }
        // Captured now so the reply can be matched against the account that is logged in when it
        // arrives.
        final String account = currentAccount();
        NavApi.getInstance().getVipInfo(new ApiCallback<VipData>() {
            @Override
            public void onSuccess(ApiResponse<VipData> result) {
                VipData data = result.getData();
                // The answer counts only for the account that asked.
                if (data != null && account.equals(currentAccount())) {
                    vipData = data;
                    vipOwner = account;
                }
                // The callback still receives the data when the account changed meanwhile, and
                // receives null when the server sent no data.
                if (callback != null) {
                    callback.invoke(data);
                }
            }

            @Override
            public void onFailure(String error) {
                AppLog.logError("VipManager", "getVipInfo failed: " + error);
                if (callback != null) {
                    callback.invoke(null);
                }
            }
        });
    }

    /**
     * The client config of the cached VIP info; an empty one when there is none.
     */
    public VipData.ImgConfig getVipConfig() {
        VipData data = getVipData();
        // Never returns null, so callers can read the config without a check.
        return data == null || data.getClient_config() == null ? new VipData.ImgConfig() : data.getClient_config();
    }

    /**
     * User info saved by the last fetch (or by the account screens), or null.
     */
    public UserInfoData getUserInfo() {
        String json = SpHelper.getString("user", "user_info", "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Decoded from the stored JSON on every call; nothing is kept in memory.
        return JsonUtil.fromJson(json, UserInfoData.class);
    }

    /**
     * Fetches user info and saves it to user/user_info; the callback gets it, or null on failure.
     */
    public void fetchUserInfo(final Function1<? super UserInfoData, Unit> callback) {
        NavApi.getInstance().getUserInfo(new ApiCallback<UserInfoData>() {
            @Override
            public void onSuccess(ApiResponse<UserInfoData> result) {
                UserInfoData data = result.getData();
                if (data != null) {
                    // Null data leaves the stored user info untouched.
                    SpHelper.putString("user", "user_info", JsonUtil.toJson(data));
                }
                if (callback != null) {
                    callback.invoke(data);
                }
            }

            @Override
            public void onFailure(String error) {
                AppLog.logError("VipManager", "getUserInfo failed: " + error);
                if (callback != null) {
                    callback.invoke(null);
                }
            }
        });
    }

    /**
     * Cached H5 token of the logged-in account, or null when none is kept or it has expired
     * (expire_time in epoch seconds).
     */
    public H5tokenData getH5Token() {
        String account = currentAccount();
        // A missing or different owner tag means the token belongs to another account or to none.
        if (h5Token == null || TextUtils.isEmpty(account) || !account.equals(tokenOwner)) {
            return null;
        }
        // expire_time is in seconds, so it is scaled by 1000 to compare with the millisecond
        // clock; e.g. expire_time 100 becomes 100,000 ms. An expired token is dropped so later
        // calls return null at once.
        if (h5Token.getExpire_time() * 1000L <= DeviceInfo.getCurrentTime()) {
            h5Token = null;
            return null;
        }
        return h5Token;
    }

    /**
     * Keeps the token for the logged-in account; null clears it.
     */
    public void setH5Token(H5tokenData token) {
        h5Token = token;
        // The owner is taken at the time of the call, so a token set after an account switch
        // belongs to the new account.
        tokenOwner = token != null ? currentAccount() : null;
    }

    /**
     * Asks the server for a fresh H5 token; the callback gets it, or null on failure. The caller
     * decides whether to keep it (setH5Token).
     */
    public void requestH5Token(final Function1<? super H5tokenData, Unit> callback) {
        NavApi.getInstance().getH5Token(new ApiCallback<H5tokenData>() {
            @Override
            public void onSuccess(ApiResponse<H5tokenData> result) {
                if (callback != null) {
                    // Nothing is stored here; the data, possibly null, is passed through as it
                    // came.
                    callback.invoke(result.getData());
                }
            }

            @Override
            public void onFailure(String error) {
                AppLog.logError("VipManager", "getH5Token failed: " + error);
                if (callback != null) {
                    callback.invoke(null);
                }
            }
        });
    }
}

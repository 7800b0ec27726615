/*
 * Backs the list of voice packages shown in VoiceTypeChooseActivity: getView binds each
 * VoiceTypeData to a new or recycled row and gives it a click that calls choose. choose reloads
 * VIP status first, then either opens the VIP dialog or asks NavApi to select the package. Only
 * when the server accepts does it set the process-wide AudioUtil.ttsVoice, mark settings as
 * changed and ask the activity to refresh. The rebind that follows moves the checkmark. The
 * context passed in must be a VoiceTypeChooseActivity, because the constructor casts it.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.bean.SelVoiceTypeData;
import com.aldanix.nav.bean.VoiceTypeData;
import com.aldanix.nav.feature.main.VoiceTypeChooseActivity;
import com.aldanix.nav.http.ApiResponse;

import java.util.List;

import app.api.ApiCallback;
import app.api.NavApi;
import app.util.ActiveManager;
import app.util.AppLog;
import app.util.AudioUtil;
import app.util.UserSettingsManager;
import app.util.VipManager;
import kotlin.Unit;

/**
 * 语音包列表适配器：每行显示名称、说明和 VIP 专属标记，当前语音打勾；点一行即选用该语音
 */
public class VoiceTypeAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<VoiceTypeData> voiceTypes;
    private final VoiceTypeChooseActivity activity;

    public VoiceTypeAdapter(Context context, List<VoiceTypeData> voiceTypes) {
        this.inflater = LayoutInflater.from(context);
        this.voiceTypes = voiceTypes;
        // Any other context throws ClassCastException here; the activity is needed later for the
        // VIP dialog and for refreshAdapter.
        this.activity = (VoiceTypeChooseActivity) context;
    }

    @Override
    public int getCount() {
        return voiceTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return voiceTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is, so every per-item view below must be set on each bind.
        if (view == null) {
            view = inflater.inflate(R.layout.item_voice_type, parent, false);
        }
        VoiceTypeData data = voiceTypes.get(position);
        ((TextView) view.findViewById(R.id.tv_voice_name)).setText(data.getVoice_name());
        ((TextView) view.findViewById(R.id.tv_voice_desc)).setText(data.getDescription());
        // Set on every bind, because a recycled row keeps the tag of its previous item.
        view.findViewById(R.id.tv_vip_tag).setVisibility(data.getIs_vip_exclusive() == 1 ? View.VISIBLE : View.GONE);
        // The checkmark compares the package's num with the global AudioUtil.ttsVoice, so it moves
        // only after a successful selection updates that value and the list is rebound.
        view.findViewById(R.id.iv_voice_checked).setVisibility(data.getNum() == AudioUtil.ttsVoice ? View.VISIBLE : View.GONE);
        // A new listener on each bind replaces the recycled row's old one, which captured a
        // different item.
        view.setOnClickListener(v -> choose(data));
        return view;
    }

    /** A VIP-only voice needs VIP, as the other VIP-only controls; the server stores the choice. */
    private void choose(VoiceTypeData data) {
        // Status is refreshed before the check; the check then reads isVip() rather than the value
        // handed to the callback.
        VipManager.getInstance().loadVip(false, vip -> {
            if (data.getIs_vip_exclusive() == 1 && !VipManager.getInstance().isVip()) {
                // When the callback gets null, no dialog is shown and the click is dropped without
                // feedback.
                if (vip != null) ActiveManager.Companion.getInstance().showVipWebviewDialog(activity, "voiceTypeChoose");
                return Unit.INSTANCE;
            }
            NavApi.getInstance().selectVoicePackage(data.getNum(), new ApiCallback<SelVoiceTypeData>() {
                @Override
                public void onSuccess(ApiResponse<SelVoiceTypeData> result) {
                    // Local state changes only after the server accepts; on failure the old
                    // checkmark stays.
                    AudioUtil.ttsVoice = data.getNum();
                    UserSettingsManager.getInstance().setSettingsChanged(true);
                    activity.refreshAdapter();
                }

                @Override
                public void onFailure(String error) {
                    // NavApi shows the server's message
                    AppLog.logError("VoiceTypeAdapter", "select voice failed: " + error);
                }
            });
            return Unit.INSTANCE;
        });
    }
}

package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mojoxing.light.R;
import com.aldanix.nav.bean.VoiceTypeData;

import java.util.List;

/**
 * 语音包列表适配器：每行显示名称、说明和 VIP 专属标记
 */
public class VoiceTypeAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<VoiceTypeData> voiceTypes;

    public VoiceTypeAdapter(Context context, List<VoiceTypeData> voiceTypes) {
        this.inflater = LayoutInflater.from(context);
        this.voiceTypes = voiceTypes;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_voice_type, parent, false);
        }
        VoiceTypeData data = voiceTypes.get(position);
        ((TextView) view.findViewById(R.id.tv_voice_name)).setText(data.getVoice_name());
        ((TextView) view.findViewById(R.id.tv_voice_desc)).setText(data.getDescription());
        // Set on every bind, because a recycled row keeps the tag of its previous item.
        view.findViewById(R.id.tv_vip_tag).setVisibility(data.getIs_vip_exclusive() == 1 ? View.VISIBLE : View.GONE);
        return view;
    }
}

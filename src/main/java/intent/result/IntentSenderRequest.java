/*
 * Parcelable value holding an IntentSender, an optional fill-in Intent and a flags mask and value
 * pair. It is built directly or through Builder, then written to a Parcel field by field and read
 * back by the Parcel constructor through CREATOR, so the write and read orders must stay
 * identical.
 */
package intent.result;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 携带 IntentSender、填充 Intent 及标志位的可序列化请求
 */
@SuppressLint("BanParcelableUsage")
public final class IntentSenderRequest implements Parcelable {
    public final Intent fillInIntent;
    public final IntentSender intentSender;
    public final int flagsMask;
    public final int flagsValues;

    public IntentSenderRequest(IntentSender intentSender, Intent fillInIntent, int flagsMask, int flagsValues) {
        this.intentSender = intentSender;
        this.fillInIntent = fillInIntent;
        this.flagsMask = flagsMask;
        this.flagsValues = flagsValues;
    }

    /**
     * Reads in the order writeToParcel writes: sender, fill-in intent, mask, values. Changing one
     * side without the other would mix up the fields.
     */
    public IntentSenderRequest(Parcel parcel) {
        this.intentSender = (IntentSender) parcel.readParcelable(IntentSender.class.getClassLoader());
        this.fillInIntent = (Intent) parcel.readParcelable(Intent.class.getClassLoader());
        this.flagsMask = parcel.readInt();
        this.flagsValues = parcel.readInt();
    }

    public Intent getFillInIntent() {
        return this.fillInIntent;
    }

    public int getFlagsMask() {
        return this.flagsMask;
    }

    public int getFlagsValues() {
        return this.flagsValues;
    }

    public IntentSender getIntentSender() {
        return this.intentSender;
    }

    @Override
    public int describeContents() {
        // 0 reports no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void   writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.intentSender, flags);
        parcel.writeParcelable(this.fillInIntent, flags);
        parcel.writeInt(this.flagsMask);
        parcel.writeInt(this.flagsValues);
    }

    /**
     * Only the sender is required. Unless set, the fill-in intent stays null and both flag fields
     * stay 0.
     */
    public final static class Builder {
        public Intent fillInIntent;
        public int flagsMask;
        public int flagsValues;
        public IntentSender intentSender;

        public Builder(IntentSender intentSender) {
            this.intentSender = intentSender;
        }

        public IntentSenderRequest build() {
            return new IntentSenderRequest(this.intentSender, this.fillInIntent, this.flagsMask, this.flagsValues);
        }

        public Builder setFillInIntent(Intent intent) {
            this.fillInIntent = intent;
            return this;
        }

        /**
         * Takes values before mask, the reverse of the IntentSenderRequest constructor's order;
         * build passes each one to its matching constructor parameter.
         */
        public Builder setFlags(int values, int mask) {
            this.flagsValues = values;
            this.flagsMask = mask;
            return this;
        }
    }

    /**
     * Parcel uses this to rebuild requests; newArray only allocates an empty array of the given
     * size.
     */
    public static final Creator<IntentSenderRequest> CREATOR = new Creator<IntentSenderRequest>() {
        @Override
        public IntentSenderRequest createFromParcel(Parcel parcel) {
            return new IntentSenderRequest(parcel);
        }

        @Override
        public IntentSenderRequest[] newArray(int size) {
            return new IntentSenderRequest[size];
        }
    };
}

/*
 * Model for one premium subscription option. Gson fills it from JSON and it travels between
 * Android components as a Parcelable. Six fields are serialized and parceled; the selected flag is
 * neither annotated nor written to the parcel. The static helpers put price text into a TextView
 * with the leading token enlarged, and pick a savings badge background by percent.
 */
package com.ralderex.aydym.v2.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;
import com.ralderex.aydym.R;

public class PremiumType implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<PremiumType> CREATOR = new Parcelable.Creator<PremiumType>() {
        @Override
        public PremiumType createFromParcel(Parcel source) {
            return new PremiumType(source);
        }

        @Override
        public PremiumType[] newArray(int size) {
            return new PremiumType[size];
        }
    };
    /**
     * Each annotation gives the JSON key Gson reads for the field below it.
     */
    @SerializedName("type")
    private String type;
    @SerializedName("name")
    private String name;
    @SerializedName("price")
    private String price;
    @SerializedName("priceOneMoth")
    private String priceOneMoth;
    @SerializedName("savePercent")
    private int savePercent;
    @SerializedName("savePercentText")
    private String savePercentText;
    @SerializedName("isTrial")
    private boolean isTrial;
    /**
     * Not written to the parcel, so a copy restored from a Parcel always starts unselected.
     */
    private boolean selected;

    /**
     * Reads must keep exactly the order and types used in writeToParcel; reordering either one
     * shifts every later field.
     */
    protected PremiumType(Parcel in) {
        type = in.readString();
        name = in.readString();
        price = in.readString();
        priceOneMoth = in.readString();
        savePercent = in.readInt();
        savePercentText = in.readString();
        // The boolean is stored as one byte; any nonzero value reads back as true.
        isTrial = (in.readByte() != 0x00);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(price);
        dest.writeString(priceOneMoth);
        dest.writeInt(savePercent);
        dest.writeString(savePercentText);
        dest.writeByte((byte) (isTrial ? 0x01 : 0x00));
    }

    @Override
    public int describeContents() {
        return this.hashCode();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPriceOneMoth() {
        return priceOneMoth;
    }

    public void setPriceOneMoth(String priceOneMoth) {
        this.priceOneMoth = priceOneMoth;
    }

    public int getSavePercent() {
        return savePercent;
    }

    public void setSavePercent(int savePercent) {
        this.savePercent = savePercent;
    }

    public String getSavePercentText() {
        return savePercentText;
    }

    public void setSavePercentText(String savePercentText) {
        this.savePercentText = savePercentText;
    }

    public boolean isTrial() {
        return isTrial;
    }

    public void setTrial(boolean trial) {
        isTrial = trial;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Splits on single spaces and draws the first token at double size. The remaining tokens are
     * concatenated with no spaces between them after one leading space, so "3 months" shows a big
     * "3" followed by " months". A one-token price is wrapped in a big tag instead. A null price
     * returns early and leaves the old text in place.
     */
    public static void setPremiumPeriod(TextView textView, String price) {
        if (price == null) return;

        String sVal = " ";
        String[] sf = price.split(" ");
        // Clears the text first because the two-token branch builds the result by appending.
        textView.setText("");
        if (sf.length > 1) {
            SpannableString bigString = new SpannableString(sf[0]);
            for (int i = 1; i < sf.length; i++) {
                sVal += sf[i];
            }
            bigString.setSpan(new RelativeSizeSpan(2f), 0, bigString.length(), 0);
            textView.append(bigString);
            textView.append(sVal);
        } else {
            textView.setText(Html.fromHtml("<big>" + price + "</big>"));
        }
    }

    /**
     * Same layout as setPremiumPeriod, applied to the one-month price string.
     */
    public static void setPremiumPrice(TextView textView, String priceOneMoath) {
        if (priceOneMoath == null) return;

        String sVal = " ";
        String[] sf = priceOneMoath.split(" ");
        textView.setText("");
        if (sf.length > 1) {
            SpannableString bigString = new SpannableString(sf[0]);
            for (int i = 1; i < sf.length; i++) {
                sVal += sf[i];
            }
            bigString.setSpan(new RelativeSizeSpan(2f), 0, bigString.length(), 0);
            textView.append(bigString);
            textView.append(sVal);
        } else {
            textView.setText(Html.fromHtml("<big>" + priceOneMoath + "</big>"));
        }
    }

    /**
     * For example, 30 gets the 25 badge and 15 gets the 10 badge. Below 10, the existing
     * background is left unchanged.
     */
    public static void setPremiumSavings(TextView textView, int savePercent) {
        if (savePercent >= 25) {
            textView.setBackground(ContextCompat.getDrawable(textView.getContext(), R.drawable.bg_ekonom_25));
        }

        if (savePercent >= 10 && savePercent < 25) {
            textView.setBackground(ContextCompat.getDrawable(textView.getContext(), R.drawable.bg_ekonom_10));
        }
    }
}

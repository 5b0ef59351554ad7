/*
 * Represents one news feed entry that Gson fills from the service and that Android can pass
 * between components as a Parcelable. The exposed fields come from JSON, with "ItemType" and "Id"
 * landing in RemoteType and RemoteId. DateTimeEpoch, LocalItemType and journey carry no @Expose
 * and are set in code. writeToParcel and the private Parcel constructor must write and read every
 * field in the same order, with a marker byte in front of each nullable value.
 */
package com.talvaria.android.vanguard.webservicepojo;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.rallevio.risk.telematics.vanguard.sdk.VGDJourney;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedItem implements Parcelable {
    /**
     * Android calls this to rebuild items from a Parcel; the field must stay public, static and
     * named CREATOR for the framework to find it.
     */
    public static final Creator<NewsFeedItem> CREATOR = new Creator<NewsFeedItem>() {
        @Override
        public NewsFeedItem createFromParcel(Parcel in) {
            return new NewsFeedItem(in);
        }

        @Override
        public NewsFeedItem[] newArray(int size) {
            return new NewsFeedItem[size];
        }
    };

    @Expose
    private String Article;
    @Expose
    private String DateTime;
    @Expose
    private List<String> ImageUrls;
    @Expose
    private List<String> InfoUrls;
    @Expose
    @SerializedName("ItemType")
    private int RemoteType;
    @Expose
    private String Title;
    @Expose
    @SerializedName("Id")
    private long RemoteId;
    @Expose
    private boolean Pinned;
    @Expose
    @SerializedName("ItemContextualId")
    private Long itemContextualId;
    @Expose
    @SerializedName("IsFirst")
    private boolean IsFirst = false;
    @Expose
    @SerializedName("ItemLevel")
    @Nullable
    private Integer ItemLevel;
    /**
     * Not exposed, so it is left out of JSON when Gson skips unexposed fields, yet it is still
     * written to the Parcel.
     */
    private long DateTimeEpoch;
    private int LocalItemType;

    private VGDJourney journey;

    public NewsFeedItem() {
    }

    /**
     * Stores ItemType in RemoteType and Id in RemoteId; the lists and journey are kept by
     * reference, not copied.
     */
    public NewsFeedItem(String Article, String DateTime, List<String> ImageUrls, List<String> InfoUrls, int ItemType, String Title,
                        long Id, boolean Pinned, Long itemContextualId, boolean isFirst, @Nullable Integer itemLevel, long DateTimeEpoch, int LocalItemType, VGDJourney journey) {
        this.Article = Article;
        this.DateTime = DateTime;
        this.ImageUrls = ImageUrls;
        this.InfoUrls = InfoUrls;
        this.RemoteType = ItemType;
        this.Title = Title;
        this.RemoteId = Id;
        this.Pinned = Pinned;
        this.itemContextualId = itemContextualId;
        this.IsFirst = isFirst;
        this.ItemLevel = itemLevel;
        this.DateTimeEpoch = DateTimeEpoch;
        this.LocalItemType = LocalItemType;
        this.journey = journey;
    }

    private NewsFeedItem(Parcel in) {
        Article = in.readString();
        DateTime = in.readString();
        // A 0x01 marker means writeToParcel wrote the list; any other byte leaves the field null,
        // so an empty list comes back empty and a null list comes back null.
        if (in.readByte() == 0x01) {
            ImageUrls = new ArrayList<>();
            in.readList(ImageUrls, String.class.getClassLoader());
        } else
            ImageUrls = null;
        if (in.readByte() == 0x01) {
            InfoUrls = new ArrayList<>();
            in.readList(InfoUrls, String.class.getClassLoader());
        } else
            InfoUrls = null;
        RemoteType = in.readInt();
        Title = in.readString();
        RemoteId = in.readLong();
        Pinned = in.readByte() != 0;
        // Here any nonzero marker means a long follows, matching the 0x01 written for a non-null
        // id.
        itemContextualId = in.readByte() == 0 ? null : in.readLong();
        IsFirst = in.readByte() != 0;
        if (in.readByte() == 0x01) {
            ItemLevel = in.readInt();
        } else {
            ItemLevel = null;
        }
        DateTimeEpoch = in.readLong();
        LocalItemType = in.readInt();

        // readValue decodes the type tag written by writeValue and loads the class with
        // VGDJourney's class loader; a null journey comes back as null.
        journey = (VGDJourney) in.readValue(VGDJourney.class.getClassLoader());
    }

    public String getArticle() {
        return Article;
    }

    public String getDateTime() {
        return DateTime;
    }

    public long getDateTimeEpoch() {
        return DateTimeEpoch;
    }

    public List<String> getImageUrls() {
        return ImageUrls;
    }

    public List<String> getInfoUrls() {
        return InfoUrls;
    }

    public Long getItemContextualId() {
        return itemContextualId;
    }

    @Nullable
    public Integer getItemLevel() {
        return ItemLevel;
    }

    public VGDJourney getJourney() {
        return journey;
    }

    public int getLocalItemType() {
        return LocalItemType;
    }

    public long getRemoteId() {
        return RemoteId;
    }

    public int getRemoteType() {
        return RemoteType;
    }

    public String getTitle() {
        return Title;
    }

    public boolean isFirst() {
        return IsFirst;
    }

    public boolean isPinned() {
        return Pinned;
    }

    public void setArticle(String Article) {
        this.Article = Article;
    }

    public void setDateTime(String DateTime) {
        this.DateTime = DateTime;
    }

    public void setDateTimeEpoch(long DateTimeEpoch) {
        this.DateTimeEpoch = DateTimeEpoch;
    }

    public void setFirst(boolean First) {
        IsFirst = First;
    }

    public void setImageUrls(List<String> ImageUrls) {
        this.ImageUrls = ImageUrls;
    }

    public void setInfoUrls(List<String> InfoUrls) {
        this.InfoUrls = InfoUrls;
    }

    public void setItemContextualId(Long itemContextualId) {
        this.itemContextualId = itemContextualId;
    }

    public void setItemLevel(@Nullable Integer itemLevel) {
        ItemLevel = itemLevel;
    }

    public void setJourney(VGDJourney journey) {
        this.journey = journey;
    }

    public void setLocalItemType(int LocalItemType) {
        this.LocalItemType = LocalItemType;
    }

    public void setPinned(boolean Pinned) {
        this.Pinned = Pinned;
    }

    public void setRemoteId(long RemoteId) {
        this.RemoteId = RemoteId;
    }

    public void setRemoteType(int RemoteType) {
        this.RemoteType = RemoteType;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field carries a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format: with ImageUrls null and ItemLevel 3, it writes 0x00
        // and no list, then later 0x01 followed by the int 3, and the reader above takes exactly
        // those bytes in the same sequence.
        dest.writeString(Article);
        dest.writeString(DateTime);
        if (ImageUrls == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(ImageUrls);
        }
        if (InfoUrls == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(InfoUrls);
        }
        dest.writeInt(RemoteType);
        dest.writeString(Title);
        dest.writeLong(RemoteId);
        dest.writeByte((byte) (Pinned ? 0x01 : 0x00));
        if (itemContextualId == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeLong(itemContextualId);
        }
        dest.writeByte((byte) (IsFirst ? 0x01 : 0x00));
        if (ItemLevel != null) {
            dest.writeByte((byte) 0x01);
            dest.writeInt(ItemLevel);
        } else {
            dest.writeByte((byte) 0x00);
        }
        dest.writeLong(DateTimeEpoch);
        dest.writeInt(LocalItemType);
        // writeValue tags the value with its type, so VGDJourney must be a kind Parcel supports,
        // such as Parcelable or Serializable, or writing throws.
        dest.writeValue(journey);
    }
}

/*
 * Holds the ordered fragment tags of one container and makes the list parcelable. writeToParcel
 * stores the strings, and the private Parcel constructor reads them back in the same order through
 * CREATOR.
 */
package hk.renronor.gws.android.afragment.ui.fragmentmanage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

class ContainerInfo implements Parcelable {

    /**
     * The list is final and never replaced; the Parcel constructor fills it in place.
     */
    final List<String> fragmentTags = new ArrayList<String>();

    ContainerInfo() {
    }

    private ContainerInfo(Parcel in) {
        in.readStringList(fragmentTags);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(fragmentTags);
    }

    @Override
    public int describeContents() {
        // The parcel contents report no special objects, so this returns zero.
        return 0;
    }

    public static final Creator<ContainerInfo> CREATOR = new Creator<ContainerInfo>() {
        @Override
        public ContainerInfo createFromParcel(Parcel in) {
            return new ContainerInfo(in);
        }

        @Override
        public ContainerInfo[] newArray(int size) {
            return new ContainerInfo[size];
        }
    };
}

// Stand-in for Google Play services maps, which can't render under Robolectric: the part that every
// object on a stand-in GoogleMap shares. Nothing is drawn; the map keeps the objects in its lists.
package com.google.android.gms.maps.model;

import java.util.List;

public abstract class MapObject {
    private Object tag;
    private List<? extends MapObject> map;

    public <T extends MapObject> T addTo(List<T> map) {
        @SuppressWarnings("unchecked") T object = (T) this;
        this.map = map;
        map.add(object);
        return object;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        map.remove(this);
    }
}

// Stand-in for maps-utils' KmlLayer: parses a KML document and draws its placemarks on the GoogleMap stand-in.
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Placemarks of a KML document: each Point becomes a marker (title = name, snippet =
 * description), each LineString a line. Parsing happens in the constructor (any thread);
 * addLayerToMap draws on the map (main thread).
 */
public class KmlLayer {
    private final GoogleMap map;
    private final List<MarkerOptions> points = new ArrayList<>();
    private final List<PolylineOptions> lines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private volatile boolean onMap;

    public KmlLayer(GoogleMap map, InputStream stream, Context context)
            throws XmlPullParserException, IOException {
        this.map = map;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        String name = null, description = null;
        List<LatLng> placemarkPoints = new ArrayList<>();
        // Only Placemark, name, description, Point and LineString tags are read here, so Polygon,
        // style and overlay elements add nothing to the map, whereas the maps-utils KmlLayer also
        // draws polygons and ground overlays and applies KML styles.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("Placemark".equals(tag)) {
                    name = null;
                    description = null;
                    placemarkPoints.clear();
                } else if ("name".equals(tag)) {
                    name = readText(parser);
                } else if ("description".equals(tag)) {
                    description = readText(parser);
                } else if ("Point".equals(tag)) {
                    placemarkPoints.addAll(readCoordinates(parser, tag));
                } else if ("LineString".equals(tag)) {
                    List<LatLng> line = readCoordinates(parser, tag);
                    // Each line keeps the PolylineOptions defaults (width 10, opaque black),
                    // because this stub reads no KML LineStyle. It is added as soon as the
                    // LineString closes, with no tie to its Placemark's name or description.
                    lines.add(new PolylineOptions().add(line.toArray(new LatLng[0])));
                }
            } else if (event == XmlPullParser.END_TAG && "Placemark".equals(tag)) {
                // Markers are made at the end, when name and description are both known.
                for (LatLng point : placemarkPoints)
                    points.add(new MarkerOptions().position(point).title(name).snippet(description));
            }
        }
    }

    /**
     * The text inside the current element, CDATA included.
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (event == XmlPullParser.TEXT)
                text.append(parser.getText());
        }
        return text.toString().trim();
    }

    /**
     * The "lng,lat[,alt]" tuples of the coordinates element inside the current geometry.
     */
    private static List<LatLng> readCoordinates(XmlPullParser parser, String geometry)
            throws XmlPullParserException, IOException {
        List<LatLng> found = new ArrayList<>();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG || !geometry.equals(parser.getName())) {
            if (event == XmlPullParser.START_TAG && "coordinates".equals(parser.getName())) {
                for (String tuple : readText(parser).split("\\s+")) {
                    if (tuple.isEmpty()) continue;
                    String[] parts = tuple.split(",");
                    try {
                        found.add(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        throw new XmlPullParserException("Bad KML coordinates: " + tuple, parser, e);
                    }
                }
            }
        }
        return found;
    }

    public void addLayerToMap() {
        if (onMap) return;
        for (MarkerOptions point : points)
            markers.add(map.addMarker(point));
        for (PolylineOptions line : lines)
            polylines.add(map.addPolyline(line));
        onMap = true;
    }

    public void removeLayerFromMap() {
        for (Marker marker : markers)
            marker.remove();
        for (Polyline polyline : polylines)
            polyline.remove();
        markers.clear();
        polylines.clear();
        onMap = false;
    }

    public boolean isLayerOnMap() {
        return onMap;
    }
}

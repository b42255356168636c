/*
 * Checks, under Robolectric, how Drawing, Task and Note read server JSON and when the Utils draw
 * methods return null instead of a shape. Each test builds its JSON in place and asserts on the
 * getters. The drawing helper nests a shape's own JSON, as a string, inside the "data" field of an
 * outer object, and adds style fields beside it. The tests share no state.
 */
package com.misaro.sem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.misaro.sem.Models.Drawing;
import com.misaro.sem.Models.DrawingType;
import com.misaro.sem.Models.Note;
import com.misaro.sem.Models.Task;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the models read the server's JSON, and when Utils draws nothing (jobs 6, 15 and 18). */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Builds the outer object with id 7. The shape JSON is quoted into "data", and a non-empty
     * style is spliced in after a comma as extra top-level fields. For example, style
     * "\"stroke_weight\": 3" gives {"id": 7, "data": "...", "stroke_weight": 3}. An empty style
     * adds nothing, so no stray comma is left.
     */
    private static Drawing drawing(String data, String style) throws Exception {
        return Drawing.fromJson(new JSONObject("{\"id\": 7, \"data\": " + JSONObject.quote(data) + (style.isEmpty() ? "" : ", " + style) + "}"));
    }

    @Test
    public void eachTypeKeepsItsGeometry() throws Exception {
        // The type is written in upper case and must still come back as circle, so the match must
        // ignore case. A circle's geometry is a [lat, lon] pair, so index 1 is the longitude.
        Drawing circle = drawing("{\"type\": \"CIRCLE\", \"geometry\": [52.1, 5.1], \"radius\": 40}", "");
        assertEquals(DrawingType.circle, circle.getType());
        assertEquals(40, circle.getRadius(), 0);
        assertEquals(5.1, circle.getGeometry().getDouble(1), 0);

        // Here the geometry is a bare string, not an array, yet getGeometry must still return an
        // array whose element 0 is that string.
        Drawing polyline = drawing("{\"type\": \"polyline\", \"geometry\": \"oy||H__g^cBgE\"}", "");
        assertEquals(DrawingType.polyline, polyline.getType());
        assertEquals("oy||H__g^cBgE", polyline.getGeometry().getString(0));

        // A rectangle's geometry is two corner pairs, and index 1 is the second corner. With no
        // "radius" field, getRadius must be null rather than 0.
        Drawing rectangle = drawing("{\"type\": \"rectangle\", \"geometry\": [[52.0, 5.0], [52.1, 5.1]]}", "\"stroke_weight\": 3");
        assertEquals(DrawingType.rectangle, rectangle.getType());
        assertEquals(52.1, rectangle.getGeometry().getJSONArray(1).getDouble(0), 0);
        assertEquals(3, rectangle.getStrokeWeight());
        assertNull(rectangle.getRadius());

        // A polygon's geometry already arrives as an array holding one string, and it must keep
        // that string at index 0.
        Drawing polygon = drawing("{\"type\": \"polygon\", \"geometry\": [\"oy||H__g^cBgE\"]}", "");
        assertEquals(DrawingType.polygon, polygon.getType());
        assertEquals("oy||H__g^cBgE", polygon.getGeometry().getString(0));

        // An unknown type must give a null type and a null geometry rather than an exception.
        Drawing unknown = drawing("{\"type\": \"marker\", \"geometry\": [52.0, 5.0]}", "");
        assertNull(unknown.getType());
        assertNull(unknown.getGeometry());
    }

    /**
     * Rectangles and polygons need both stroke_color and fill_color. Circles need both colours and
     * a radius. Polylines need only stroke_color.
     */
    @Test
    public void shapesWithoutTheirColoursOrRadiusAreNotDrawn() throws Exception {
        String rectangle = "{\"type\": \"rectangle\", \"geometry\": [[52.0, 5.0], [52.1, 5.1]]}";
        String circle = "{\"type\": \"circle\", \"geometry\": [52.0, 5.0], \"radius\": 40}";
        // A radius of 0 counts as no radius, so this circle must not be drawn even with both
        // colours.
        String noRadius = "{\"type\": \"circle\", \"geometry\": [52.0, 5.0], \"radius\": 0}";
        String polygon = "{\"type\": \"polygon\", \"geometry\": [\"oy||H__g^cBgE\"]}";
        String polyline = "{\"type\": \"polyline\", \"geometry\": \"oy||H__g^cBgE\"}";
        String both = "\"stroke_color\": \"C62828\", \"fill_color\": \"C62828\"";

        assertNotNull(Utils.drawRectangle(drawing(rectangle, both)));
        assertNull(Utils.drawRectangle(drawing(rectangle, "\"fill_color\": \"C62828\"")));
        assertNull(Utils.drawRectangle(drawing(rectangle, "\"stroke_color\": \"C62828\"")));
        assertNotNull(Utils.drawCircle(drawing(circle, both)));
        assertNull(Utils.drawCircle(drawing(circle, "\"stroke_color\": \"C62828\"")));
        assertNull(Utils.drawCircle(drawing(noRadius, both)));
        assertNotNull(Utils.drawPolygon(drawing(polygon, both)));
        assertNull(Utils.drawPolygon(drawing(polygon, "\"fill_color\": \"C62828\"")));
        assertNull(Utils.drawPolygon(drawing(polygon, "\"stroke_color\": \"C62828\"")));
        // A polyline has no fill, so stroke_color alone is enough, and an empty style gives null.
        assertNotNull(Utils.drawPolyline(drawing(polyline, "\"stroke_color\": \"C62828\"")));
        assertNull(Utils.drawPolyline(drawing(polyline, "")));
    }

    @Test
    public void aTaskIsFinishedByAnyFinishedValueAndUrgentOnlyBy1() throws Exception {
        // A date string, 0 and false all count as finished, so any value counts except an empty
        // string or JSON null.
        String[] finished = {"\"2026-12-17 08:30:00\"", "0", "false"};
        for (String value : finished)
            assertTrue(value, Task.fromJson(new JSONObject("{\"finished\": " + value + "}")).isFinished());
        assertFalse(Task.fromJson(new JSONObject("{\"finished\": \"\"}")).isFinished());
        assertFalse(Task.fromJson(new JSONObject("{\"finished\": null}")).isFinished());

        // Only exactly 1 marks high priority; 2 does not.
        assertTrue(Task.fromJson(new JSONObject("{\"high_priority\": 1}")).isHighPriority());
        assertFalse(Task.fromJson(new JSONObject("{\"high_priority\": 2}")).isHighPriority());
        // A priority that is not a number must make fromJson throw JSONException, not fall back to
        // a default.
        try {
            Task.fromJson(new JSONObject("{\"high_priority\": \"urgent\"}"));
            fail("a priority that is not a number");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void aNotesJsonKeepsItsAbsentPartsEmpty() throws Exception {
        // The created_at value cannot be parsed, so getDate must be null. "lat" is an explicit
        // JSON null, so the latitude must be null, and the missing "image" must leave getImage
        // null.
        Note note = Note.fromJson(new JSONObject("{\"id\": 3, \"content\": \"Gate\", \"created_at\": \"yesterday\", \"lat\": null}"));
        assertEquals(3, note.getId());
        assertNull("not a date", note.getDate());
        assertNull(note.getLatitude());
        assertNull(note.getImage());
        // A "yyyy-MM-dd HH:mm:ss" string must parse to hour 8; getHours reads it in the default
        // time zone.
        assertEquals(8, Note.fromJson(new JSONObject("{\"created_at\": \"2026-12-17 08:00:00\"}")).getDate().getHours());
    }
}

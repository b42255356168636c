/*
 * Static helpers that parse and format dates, test whether two located points overlap within their
 * accuracies, load a picked image downsampled and upright, and turn a Drawing into Google Maps
 * circle, polygon or polyline options. Image loading runs handleSamplingAndRotationBitmap, then
 * calculateInSampleSize, then rotateImageIfRequired and rotateImage. Each draw method returns null
 * when a required colour is missing or the geometry cannot be read, so callers must check the
 * result before adding it to a map. The class also holds static fields shared by every caller in
 * the process.
 */
package com.misaro.sem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import com.misaro.sem.Models.Drawing;
import com.misaro.sem.Models.Marker;
import com.misaro.sem.Models.Project;
import com.misaro.sem.Models.User;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

    /**
     * Process-wide mutable state with no synchronisation; every reader sees whatever was last
     * assigned from anywhere.
     */
    public static Project project;
    public static User user;
    public static Marker destinationMarker;
    public static boolean checkedInAtDestination = false;

    public static Date stringToDate(String toConvert) {
        Date date = null;
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // parsing uses the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            // On a format mismatch the message is printed and null is returned, so callers get
            // null rather than an exception.
            date = simpleDateFormat.parse(toConvert);
        } catch(ParseException e) {
            System.out.println("ParseException: " + e.getMessage());
        }

        return date;
    }

    public static String dateToString(Date toConvert) {
        String strDate;

        // Writes day first, the reverse of the order stringToDate reads, so this output cannot be
        // parsed back by it.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        strDate = simpleDateFormat.format(toConvert);

        return strDate;
    }

    public static String dateToString(Date toConvert, String format) {
        String strDate;

        // format must be a valid SimpleDateFormat pattern, or the constructor throws
        // IllegalArgumentException.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        strDate = simpleDateFormat.format(toConvert);

        return strDate;
    }

    public static boolean collision(Location currentLocation, Location otherLocation) {
        boolean collision = false;
        // Distance and accuracies are in metres. Example: points 30 m apart with accuracies 20 and
        // 15 sum to 35, so the result is true; accuracies of 10 and 15 sum to 25, so it is false.
        // A sum exactly equal to the distance gives false because the test is strict.
        float distance = currentLocation.distanceTo(otherLocation);
        float accuracies = currentLocation.getAccuracy() + otherLocation.getAccuracy();

        if(accuracies > distance) {
            collision = true;
        }

        return collision;
    }

    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri selectedImage) throws IOException {
        final int MAX_HEIGHT = 1024;
        final int MAX_WIDTH = 1024;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(imageStream, null, options);

        // The bounds pass only fills outWidth and outHeight and returns no bitmap, but it consumes
        // the stream, so the stream is closed here and reopened below.
        imageStream.close();

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The URI must be openable more than once: here for the real decode, and again inside
        // rotateImageIfRequired to read the EXIF orientation.
        imageStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap img = BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        return rotateImageIfRequired(context, img, selectedImage);
    }

    /**
     * Takes the smaller of the rounded height and width ratios, then raises it until the sampled
     * pixel count is at most twice the requested area. With 1024 bounds, a 4000x3000 image gives
     * ratios 3 and 4, so 3; 12,000,000 / 9 is about 1,333,333, under the 2,097,152 cap, so 3
     * stays. An 8000x1000 image gives 1, but 8,000,000 exceeds the cap, so it rises to 2, where
     * 2,000,000 fits.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;

            // An image with an unusual aspect ratio may still have too many
            // pixels in total, so it gets resampled further.
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    private static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(selectedImage);
        ExifInterface ei;

        // ExifInterface(InputStream) exists only from API 24, so older versions read the tag
        // through the URI's path, which works only when that path names a readable file.
        if (Build.VERSION.SDK_INT > 23) {
            ei = new ExifInterface(input);
        } else {
            ei = new ExifInterface(selectedImage.getPath());
        }
        input.close();

        // A missing orientation tag counts as normal, so the image is returned as decoded.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            // Mirrored and transposed orientations also land here and are returned unrotated.
            default:
                return img;
        }
    }

    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Filtering smooths the rotated pixels; for 90 and 270 degrees the new bitmap has its
        // width and height swapped.
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // The input bitmap is recycled, so callers must use only the returned one.
        img.recycle();
        return rotatedImg;
    }

    public static PolygonOptions drawRectangle(Drawing drawing) {
        PolygonOptions polygonOptions = null;

        try {
            // Geometry holds two [lat, lng] pairs, southwest first, then northeast; a missing or
            // malformed pair throws JSONException, which is printed here and yields null.
            JSONArray southWest = drawing.getGeometry().getJSONArray(0);
            JSONArray northEast = drawing.getGeometry().getJSONArray(1);

            LatLng southWestLatLng = new LatLng(southWest.getDouble(0), southWest.getDouble(1));
            LatLng northEastLatLng = new LatLng(northEast.getDouble(0), northEast.getDouble(1));

            if(drawing.getStrokeColor() == null) {
                return null;
            } else if(drawing.getFillColor() == null) {
                return null;
            }

            // Corners run northeast, southeast, southwest, northwest and back to northeast, all
            // derived from the two given corners, so the ring is closed explicitly.
            polygonOptions = new PolygonOptions()
                    .add(northEastLatLng)
                    .add(new LatLng(southWestLatLng.latitude, northEastLatLng.longitude))
                    .add(southWestLatLng)
                    .add(new LatLng(northEastLatLng.latitude, southWestLatLng.longitude))
                    .add(northEastLatLng)
                    .strokeColor(Color.parseColor("#" + drawing.getStrokeColor()))
                    .fillColor(Color.parseColor("#4D" + drawing.getFillColor()))
                    .strokeWidth(drawing.getStrokeWeight());
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return polygonOptions;
    }

    public static CircleOptions drawCircle(Drawing drawing) {
        CircleOptions circleOptions = null;

        try {
            // Circle geometry is a flat [lat, lng] pair, not nested like the rectangle's.
            LatLng point = new LatLng(drawing.getGeometry().getDouble(0), drawing.getGeometry().getDouble(1));

            if(drawing.getStrokeColor() == null) {
                return null;
            } else if(drawing.getFillColor() == null) {
                return null;
            } else if(drawing.getRadius() == 0) {
                return null;
            }

            circleOptions = new CircleOptions()
                    .center(point)
                    .radius(drawing.getRadius())
                    .strokeColor(Color.parseColor("#" + drawing.getStrokeColor()))
                    .fillColor(Color.parseColor("#4D" + drawing.getFillColor()))
                    .strokeWidth(drawing.getStrokeWeight());
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return circleOptions;
    }

    public static PolygonOptions drawPolygon(Drawing drawing) {
        PolygonOptions polygonOptions = null;

        try {
            // The first geometry entry is read as an encoded polyline string and decoded by
            // PolyUtil, so a polygon drawing needs a string at index 0; fromJson's polygon case
            // passes the JSON array through as given.
            List<LatLng> points = PolyUtil.decode(drawing.getGeometry().getString(0));

            if (drawing.getStrokeColor() == null) {
                return null;
            } else if (drawing.getFillColor() == null) {
                return null;
            }

            polygonOptions = new PolygonOptions()
                    .addAll(points)
                    .strokeColor(Color.parseColor("#" + drawing.getStrokeColor()))
                    .fillColor(Color.parseColor("#4D" + drawing.getFillColor()))
                    .strokeWidth(drawing.getStrokeWeight());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return polygonOptions;
    }

    public static PolylineOptions drawPolyline(Drawing drawing) {
        PolylineOptions polylineOptions = null;

        try {
            // fromJson's polyline case wraps the single geometry string into index 0, which
            // matches this read.
            List<LatLng> points = PolyUtil.decode(drawing.getGeometry().getString(0));

            // Polylines need only a stroke colour; the fill colour is never consulted.
            if(drawing.getStrokeColor() == null) {
                return null;
            }

            polylineOptions = new PolylineOptions()
                    .addAll(points)
                    .color(Color.parseColor("#" + drawing.getStrokeColor()))
                    .width(drawing.getStrokeWeight());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return polylineOptions;
    }
}

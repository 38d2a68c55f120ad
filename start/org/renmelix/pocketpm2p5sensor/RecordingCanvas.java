package org.renmelix.pocketpm2p5sensor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/** A canvas that also keeps the texts and bitmaps drawn on it, for reading what the readout shows. */
public class RecordingCanvas extends Canvas {
	public final List<String> texts = new ArrayList<>();
	public final List<Bitmap> bitmaps = new ArrayList<>();

	public RecordingCanvas(Bitmap bitmap) {
		super(bitmap);
	}

	/** The readout drawn on a surface of the bitmap's size, as its own draw loop does. */
	public static RecordingCanvas drawn(IndicateSurfaceView view, Bitmap bitmap) {
		SurfaceHolder holder = view.getHolder();
		view.surfaceChanged(holder, 0, bitmap.getWidth(), bitmap.getHeight());
		RecordingCanvas canvas = new RecordingCanvas(bitmap);
		view.drawView(canvas);
		return canvas;
	}

	@Override
	public void drawText(String text, float x, float y, Paint paint) {
		texts.add(text);
		super.drawText(text, x, y, paint);
	}

	@Override
	public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
		bitmaps.add(bitmap);
		super.drawBitmap(bitmap, left, top, paint);
	}
}

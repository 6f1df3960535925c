/*
 * Holds a scale, an index and a point's x and y as plain floats, since PointF itself is not
 * Serializable.
 */
package app.webview;

import android.graphics.PointF;

import java.io.Serializable;

public class StoredTouchPoint implements Serializable
{
	public float scale;
	public float pointX;
	public float pointY;
	public int index;

	public StoredTouchPoint(float scale, PointF point, int index)
	{
		this.scale = scale;
		this.pointX = point.x;
		this.pointY = point.y;
		this.index = index;
	}
}

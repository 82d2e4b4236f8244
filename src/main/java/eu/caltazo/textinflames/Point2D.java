/*
 * A mutable 2D float point; building one from a Point3D drops its integer l.
 */
package eu.caltazo.textinflames;

final class Point2D {
	public float x, y;
	
	public Point2D(float X, float Y)
	{
		x = X;
		y = Y;
	}

	public Point2D(Point3D p)
	{
		x = p.x;
		y = p.y;
	}
	
	
	
}

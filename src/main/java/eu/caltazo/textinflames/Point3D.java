/*
 * A mutable float x, y point with an integer l; building one from a Point2D sets l to 0.
 */
package eu.caltazo.textinflames;

final class Point3D
{
	public float x, y;
	public int l;
	
	public Point3D(float X, float Y, int L)
	{
		x = X;
		y = Y;
		l = L;		
	}
	
	public Point3D(Point2D p)
	{
		x = p.x;
		y = p.y;
		l = 0;
	}	
}

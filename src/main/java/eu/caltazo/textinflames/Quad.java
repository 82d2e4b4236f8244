/*
 * Holds four corner points as Point3D, with every l set to 0 or with explicit l values. The
 * no-argument form leaves the corners and arPieces null, so callers must set them before use.
 */
package eu.caltazo.textinflames;

import java.util.ArrayList;

final class Quad {
	public Point3D p1, p2, p3, p4;
	public ArrayList<Quad> arPieces;
	
	public Quad()
	{
		
	}
	
	public Quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4)
	{
		p1 = new Point3D(x1, y1, 0);
		p2 = new Point3D(x2, y2, 0);
		p3 = new Point3D(x3, y3, 0);
		p4 = new Point3D(x4, y4, 0);
	}

	public Quad(float x1, float y1, int l1, float x2, float y2, int l2, float x3, float y3, int l3, float x4, float y4, int l4)
	{
		p1 = new Point3D(x1, y1, l1);
		p2 = new Point3D(x2, y2, l2);
		p3 = new Point3D(x3, y3, l3);
		p4 = new Point3D(x4, y4, l4);
	}
}

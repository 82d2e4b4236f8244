/*
 * A segment from (x1, y1) to (x2, y2) with extra fields that the copy constructor copies in full.
 * compare orders segments by y1, then x1, then x2.
 */
package eu.caltazo.textinflames;

import java.util.Comparator;

final class Segment implements Comparator<Segment> {
	public float x1, y1, x2, y2;	
	public boolean swapped;
	public int idxPrev;
	public float pFrom, pTo;
	public int idxMain;
	
	public Segment(float X1, float Y1, float X2, float Y2)
	{
		x1 = X1;
		y1 = Y1;
		x2 = X2;
		y2 = Y2;
	}

	public Segment(Segment s)
	{
		x1 = s.x1;
		y1 = s.y1;
		x2 = s.x2;
		y2 = s.y2;
		swapped = s.swapped;
		idxPrev = s.idxPrev;
		pFrom = s.pFrom;
		pTo = s.pTo;
		idxMain = s.idxMain;
	}	
	
	/**
	 * y2 is never compared, so segments that differ only in y2 compare as equal. Example: equal y1
	 * and x1 with x2 of 3 and 5 returns -1.
	 */
	@Override
	public int compare(Segment self, Segment s)
	{
		int r;
		float
			xx1 = self.x1 - s.x1, 
			xx2 = self.x2 - s.x2,
			yy  = self.y1 - s.y1;
		if (yy != 0.0f)
			r = yy < 0.0f ? -1 : 1;
		else if (xx1 != 0.0f)
			r = xx1 < 0.0f ? -1 : 1;
		else
			r = xx2 < 0.0f ? -1 : xx2 == 0.0f ? 0 : 1; 
		return r;
	}

}

/*
 * Builds a six-faced solid from two flat quads. The front quad's corners are placed on level l0
 * and the back quad's on level l1. Each pair of matching edges is then joined into a side face.
 */
package eu.caltazo.textinflames;

final class Box {
    public Quad qFront, qBack, q1, q2, q3, q4;
    public Point3D c; // centre
    
    public Box(Quad qF, Quad qB, int l0, int l1) {
        // front and back faces, then the four side faces
       qFront = new Quad(qF.p1.x, qF.p1.y, l0,   qF.p2.x, qF.p2.y, l0,   qF.p3.x, qF.p3.y, l0,   qF.p4.x, qF.p4.y, l0);
       qBack  = new Quad(qB.p1.x, qB.p1.y, l1,   qB.p2.x, qB.p2.y, l1,   qB.p3.x, qB.p3.y, l1,   qB.p4.x, qB.p4.y, l1);
       // Each side face walks front corners i and i+1, then back corners i+1 and i, so its four
       // corners go round the face in order.
       q1 = new Quad(qF.p1.x, qF.p1.y, l0,   qF.p2.x, qF.p2.y, l0,   qB.p2.x, qB.p2.y, l1,    qB.p1.x, qB.p1.y, l1);
       q2 = new Quad(qF.p2.x, qF.p2.y, l0,   qF.p3.x, qF.p3.y, l0,   qB.p3.x, qB.p3.y, l1,  qB.p2.x, qB.p2.y, l1);
       q3 = new Quad(qF.p3.x, qF.p3.y, l0,   qF.p4.x, qF.p4.y, l0,   qB.p4.x, qB.p4.y, l1,  qB.p3.x, qB.p3.y, l1);
       q4 = new Quad(qF.p4.x, qF.p4.y, l0,   qF.p1.x, qF.p1.y, l0,   qB.p1.x, qB.p1.y, l1,  qB.p4.x, qB.p4.y, l1);
       // The centre averages the eight corners' x and y, and takes the front level l0 as its
       // level.
       c = new Point3D((qF.p1.x + qF.p2.x + qF.p3.x + qF.p4.x + qB.p1.x + qB.p2.x + qB.p3.x + qB.p4.x) / 8,
                       (qF.p1.y + qF.p2.y + qF.p3.y + qF.p4.y + qB.p1.y + qB.p2.y + qB.p3.y + qB.p4.y) / 8, l0);
    }
}

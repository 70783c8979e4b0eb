/*
 * Draws two large spell effects into the supplied BufferBuilder through ClientHundredSwordVisual
 * helpers, each returning the sum of the counts those helpers report. renderCast builds a frame
 * from the cast's forward vector to place a big array behind the caster with orbiting satellites.
 * It also places a line of gates toward the target and a flat array on the ground there.
 * renderFinisher works only around the target: a widening ground array with radiating rays, a
 * 30-block pillar of crossed beams, and stacked rings that shrink as the cast ages. Both scale
 * every alpha by a smoothstep fade-in times fade-out, and both use the theme to pick colours and
 * star point count.
 */
package tw.solnerel.weaponarts.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Large-scale cast and finisher effects. */
final class UltimateSpectacleRenderer {
    private static final double TAU = Math.PI * 2.0;
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Y = new Vec3(0, 1, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);

    private UltimateSpectacleRenderer() {}

    /**
     * Returns 0 for a null cast, or when the alpha product is below 0.01, which includes age 0. At
     * age 3 the fade-in factor is smooth(1/3) ≈ 0.259.
     */
    static int renderCast(ClientHundredSwordVisual.Cast cast, BufferBuilder b, Matrix4f m, Vec3 c) {
        if (cast == null) return 0;
        double a = smooth(Math.min(1, cast.age / 9.0)) * smooth(Math.min(1, Math.max(0, (cast.duration-cast.age) / 12.0)));
        if (a < 0.01) return 0;
        int[] o = ClientHundredSwordVisual.outerColor(cast.theme), in = ClientHundredSwordVisual.innerColor(cast.theme), co = ClientHundredSwordVisual.coreColor(cast.theme);
        int oa = (int)(205*a), ia = (int)(175*a), ca = (int)(225*a);
        // The theme-to-points mapping matches ExpandedFormationRenderer: 9, 8, 6, and 12 for any
        // other theme.
        int points = cast.theme == 1 ? 9 : cast.theme == 2 ? 8 : cast.theme == 3 ? 6 : 12;
        double spin = cast.age * (0.018 + cast.theme*0.0025);
        int emitted = 0;
        Vec3 f = safe(cast.forward, Z);
        // A near-vertical forward gives a degenerate cross product, so X replaces it as the side
        // axis.
        Vec3 sd = f.cross(Y); sd = sd.lengthSqr() < 1.0e-5 ? X : sd.normalize();
        Vec3 up = sd.cross(f).normalize();
        Vec3 center = cast.origin.subtract(f.scale(3.0)).add(up.scale(0.80));
        // Primary array behind the caster.
        emitted += ClientHundredSwordVisual.ring(b,m,center,sd,up,10.8,.072,spin,o[0],o[1],o[2],oa,96);
        emitted += ClientHundredSwordVisual.ring(b,m,center,sd,up,9.25,.045,-spin*1.23,in[0],in[1],in[2],ia,88);
        emitted += ClientHundredSwordVisual.ring(b,m,center,sd,up,7.70,.032,spin*1.55,co[0],co[1],co[2],ca,80);
        emitted += ClientHundredSwordVisual.polygonStar(b,m,center,sd,up,8.9,points,-spin*0.80,o,oa,.042);
        // This inner star has two more points than the theme count, so it never lines up with the
        // outer star.
        emitted += ClientHundredSwordVisual.polygonStar(b,m,center,sd,up,6.45,points+2,spin*1.35,co,ca,.032);
        emitted += ClientHundredSwordVisual.squareDiamond(b,m,center,sd,up,5.25,-spin*1.60,in,ia);
        // Orbiting satellite arrays.
        for (int i=0;i<points;i++) {
            // Satellites, one per star point, are spaced evenly on an ellipse 12.4 wide and 7.3
            // tall around the array centre and rotate with spin. Theme 3 therefore yields 6
            // satellites, each tied to the centre by a thin beam.
            double ang = TAU*i/points + spin*0.70;
            Vec3 p = center.add(sd.scale(Math.cos(ang)*12.4)).add(up.scale(Math.sin(ang)*7.3));
            emitted += ClientHundredSwordVisual.ring(b,m,p,sd,up,1.15,.025,-spin*1.8+ang,co[0],co[1],co[2],(int)(155*a),28);
            emitted += ClientHundredSwordVisual.polygonStar(b,m,p,sd,up,.85,5,spin+ang,in,(int)(145*a),.018);
            emitted += ClientHundredSwordVisual.beam(b,m,p,center,up,.014,co[0],co[1],co[2],(int)(70*a));
        }
        // Ring gates along the path to the target.
        double[] gates={.12,.27,.42,.57,.72,.87};
        // If target equals origin, the gate direction falls back to the forward vector.
        Vec3 dir = safe(cast.target.subtract(cast.origin), f);
        Vec3 sdt = dir.cross(Y); sdt = sdt.lengthSqr()<1e-5?X:sdt.normalize();
        Vec3 upt = sdt.cross(dir).normalize();
        for (int i=0;i<gates.length;i++) {
            Vec3 p = cast.origin.lerp(cast.target,gates[i]).add(upt.scale(.25+i*.07));
            // Each later gate is smaller and spins faster. Gate 0 has radius 4.25 and lift 0.25,
            // while gate 5 has radius 3.25 and lift 0.60.
            double r = 4.25 - i*.20; double s = spin*(1.20+i*.12)+i*.55;
            emitted += ClientHundredSwordVisual.ring(b,m,p,sdt,upt,r,.038,s,o[0],o[1],o[2],(int)(175*a),56);
            emitted += ClientHundredSwordVisual.ring(b,m,p,sdt,upt,r*.72,.024,-s*1.25,in[0],in[1],in[2],(int)(145*a),44);
            emitted += ClientHundredSwordVisual.polygonStar(b,m,p,sdt,upt,r*.80,points,s*.70,co,(int)(155*a),.026);
        }
        Vec3 ground = cast.target.add(0,.10,0);
        emitted += ClientHundredSwordVisual.ring(b,m,ground,X,Z,7.6,.070,spin,o[0],o[1],o[2],(int)(210*a),96);
        emitted += ClientHundredSwordVisual.ring(b,m,ground,X,Z,5.85,.040,-spin*1.40,in[0],in[1],in[2],(int)(185*a),80);
        emitted += ClientHundredSwordVisual.polygonStar(b,m,ground,X,Z,6.5,points,-spin,co,(int)(205*a),.040);
        emitted += ClientHundredSwordVisual.squareDiamond(b,m,ground,X,Z,4.45,spin*1.50,o,(int)(175*a));
        return emitted;
    }

    static int renderFinisher(ClientHundredSwordVisual.Cast cast, BufferBuilder b, Matrix4f m, Vec3 c) {
        if (cast == null) return 0;
        // The finisher fades in over 8 ticks of age and out over the last 10, faster than the
        // cast's 9 and 12.
        double a = smooth(Math.min(1, cast.age / 8.0)) * smooth(Math.min(1, Math.max(0, (cast.duration-cast.age) / 10.0)));
        if (a < 0.01) return 0;
        int[] o = ClientHundredSwordVisual.outerColor(cast.theme), in = ClientHundredSwordVisual.innerColor(cast.theme), co = ClientHundredSwordVisual.coreColor(cast.theme);
        int points = cast.theme == 1 ? 9 : cast.theme == 2 ? 8 : cast.theme == 3 ? 6 : 12;
        double spin = cast.age * 0.055;
        int emitted = 0;
        Vec3 center = cast.target.add(0,.08,0);
        // The ground ring radius holds at 4 until age 12, then grows 0.55 per tick up to a cap of
        // 18. For example, age 32 gives 4 + 20 × 0.55 = 15, and the cap is reached just after age
        // 37.
        double growth=Math.min(18.0, 4.0+Math.max(0,cast.age-12)*0.55);
        // Growing array on the ground.
        emitted += ClientHundredSwordVisual.ring(b,m,center,X,Z,growth,.115,spin,o[0],o[1],o[2],(int)(205*a),112);
        emitted += ClientHundredSwordVisual.ring(b,m,center,X,Z,growth*.72,.070,-spin*1.25,in[0],in[1],in[2],(int)(180*a),96);
        emitted += ClientHundredSwordVisual.ring(b,m,center,X,Z,8.8,.085,-spin,co[0],co[1],co[2],(int)(230*a),96);
        emitted += ClientHundredSwordVisual.polygonStar(b,m,center,X,Z,7.8,points,spin*.70,o,(int)(220*a),.052);
        emitted += ClientHundredSwordVisual.squareDiamond(b,m,center,X,Z,6.1,-spin*1.4,in,(int)(190*a));
        int rays=16;
        // Sixteen ground rays whose angles jitter by (i % 3) × 0.09 and whose lengths cycle from
        // 5.5 to 12.1. Each beam's width axis is the horizontal tangent at its angle, and odd rays
        // are 0.009 wider.
        for(int i=0;i<rays;i++){double ang=TAU*i/rays+(i%3)*.09;double len=5.5+(i%5)*1.65;Vec3 p=center.add(Math.cos(ang)*len,.025,Math.sin(ang)*len);Vec3 side=new Vec3(-Math.sin(ang),0,Math.cos(ang));emitted+=ClientHundredSwordVisual.beam(b,m,center,p,side,.032+(i%2)*.009,co[0],co[1],co[2],(int)(195*a));}
        // Vertical pillar and stacked rings.
        Vec3 top=center.add(0,30.0,0);
        // Two wide beams, crossed on X and Z, plus two thin beams offset 0.28, form the pillar.
        emitted+=ClientHundredSwordVisual.beam(b,m,center,top,X,.18,co[0],co[1],co[2],(int)(190*a));
        emitted+=ClientHundredSwordVisual.beam(b,m,center,top,Z,.18,o[0],o[1],o[2],(int)(145*a));
        emitted+=ClientHundredSwordVisual.beam(b,m,center.add(0,0,.28),top.add(0,0,.28),X,.070,in[0],in[1],in[2],(int)(170*a));
        emitted+=ClientHundredSwordVisual.beam(b,m,center.add(.28,0,0),top.add(.28,0,0),Z,.070,in[0],in[1],in[2],(int)(170*a));
        // Stacked rings shrink after age 10 by 1/80 per tick, bottoming out at 0.45 of full size
        // from age 54 onward; age 50 gives a scale of 0.5.
        double radiusScale=1.0-Math.min(.55,Math.max(0,cast.age-10)/80.0);
        double[] heights={7.0,12.0,18.0,25.0,31.0};
        double[] radii={8.6,7.4,6.2,5.0,4.2};
        for(int i=0;i<heights.length;i++){
            Vec3 p=center.add(0,heights[i],0);
            double r=radii[i]*radiusScale; double s=spin*(1+i*.18)+i*.42;
            emitted+=ClientHundredSwordVisual.ring(b,m,p,X,Z,r,.060,s,o[0],o[1],o[2],(int)(190*a),72);
            emitted+=ClientHundredSwordVisual.ring(b,m,p,X,Z,r*.72,.036,-s*1.30,in[0],in[1],in[2],(int)(165*a),60);
            emitted+=ClientHundredSwordVisual.polygonStar(b,m,p,X,Z,r*.82,points,s*.80,co,(int)(185*a),.034);
        }
        // Two rings at height 16 stand in vertical planes, X-Y and Z-Y, crossing each other and
        // counter-rotating, with a star in the X-Y plane.
        Vec3 top2=center.add(0,16.0,0);emitted+=ClientHundredSwordVisual.ring(b,m,top2,X,Y,9.0,.055,spin,co[0],co[1],co[2],(int)(165*a),80);emitted+=ClientHundredSwordVisual.ring(b,m,top2,Z,Y,9.0,.055,-spin,o[0],o[1],o[2],(int)(145*a),80);emitted+=ClientHundredSwordVisual.polygonStar(b,m,top2,X,Y,7.4,points,-spin*.8,in,(int)(155*a),.032);
        return emitted;
    }
    /**
     * Normalises v, or returns f when v is null or shorter than 1e-3.
     */
    private static Vec3 safe(Vec3 v,Vec3 f){return v==null||v.lengthSqr()<1.0e-6?f:v.normalize();}
    /**
     * Clamps t to [0,1] before the smoothstep curve, so out-of-range ages still give 0 or 1.
     */
    private static double smooth(double t){double x=Math.max(0,Math.min(1,t));return x*x*(3-2*x);}
}

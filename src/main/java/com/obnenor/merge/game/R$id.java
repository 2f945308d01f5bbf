package com.obnenor.merge.game;

/**
 * Holds only int constants and can be neither instantiated nor subclassed. Each value is a
 * compile-time constant, so javac copies it into every class that reads it. After changing one,
 * recompile all readers, or they keep the stale number. Because these are constants, they also
 * work as switch case labels, which is why no two may share a value.
 */
public final class R$id {
    /**
     * Sorted by value, the names run a..z, A..Z, a0..z0, A0..Z0, a1..z1, A1..Z1, then a2..o2, each
     * strictly larger than the one before. Gaps are allowed: E is 2131296414 and F is 2131296416.
     */
    public static final int A = 2131296410;
    public static final int A0 = 2131296676;
    public static final int A1 = 2131297163;
    public static final int B = 2131296411;
    public static final int B0 = 2131296679;
    public static final int B1 = 2131297164;
    public static final int C = 2131296412;
    public static final int C0 = 2131296680;
    public static final int C1 = 2131297165;
    public static final int D = 2131296413;
    public static final int D0 = 2131296681;
    public static final int D1 = 2131297166;
    public static final int E = 2131296414;
    public static final int E0 = 2131296698;
    public static final int E1 = 2131297167;
    public static final int F = 2131296416;
    public static final int F0 = 2131296700;
    public static final int F1 = 2131297168;
    public static final int G = 2131296417;
    public static final int G0 = 2131296701;
    public static final int G1 = 2131297169;
    public static final int H = 2131296418;
    public static final int H0 = 2131296704;
    public static final int H1 = 2131297171;
    public static final int I = 2131296419;
    public static final int I0 = 2131296705;
    public static final int I1 = 2131297172;
    public static final int J = 2131296420;
    public static final int J0 = 2131296712;
    public static final int J1 = 2131297173;
    public static final int K = 2131296421;
    public static final int K0 = 2131296713;
    public static final int K1 = 2131297174;
    public static final int L = 2131296422;
    public static final int L0 = 2131296714;
    public static final int L1 = 2131297175;
    public static final int M = 2131296423;
    public static final int M0 = 2131296715;
    public static final int M1 = 2131297176;
    public static final int N = 2131296424;
    public static final int N0 = 2131296716;
    public static final int N1 = 2131297177;
    public static final int O = 2131296425;
    public static final int O0 = 2131296724;
    public static final int O1 = 2131297178;
    public static final int P = 2131296426;
    public static final int P0 = 2131296728;
    public static final int P1 = 2131297179;
    public static final int Q = 2131296427;
    public static final int Q0 = 2131296787;
    public static final int Q1 = 2131297180;
    public static final int R = 2131296428;
    public static final int R0 = 2131296803;
    public static final int R1 = 2131297181;
    /**
     * S is 2131296437 and R is 2131296428, a gap of nine, so no id may be computed from another by
     * adding an offset.
     */
    public static final int S = 2131296437;
    public static final int S0 = 2131296804;
    public static final int S1 = 2131297183;
    public static final int T = 2131296439;
    public static final int T0 = 2131296805;
    public static final int T1 = 2131297185;
    public static final int U = 2131296446;
    public static final int U0 = 2131296811;
    public static final int U1 = 2131297186;
    public static final int V = 2131296447;
    public static final int V0 = 2131296812;
    public static final int V1 = 2131297187;
    public static final int W = 2131296473;
    public static final int W0 = 2131296813;
    public static final int W1 = 2131297189;
    public static final int X = 2131296478;
    public static final int X0 = 2131296814;
    public static final int X1 = 2131297190;
    public static final int Y = 2131296484;
    public static final int Y0 = 2131296816;
    public static final int Y1 = 2131297191;
    public static final int Z = 2131296485;
    public static final int Z0 = 2131296820;
    public static final int Z1 = 2131297192;
    /**
     * The lowest value is here: a is 2131296326. The highest, o2, is 2131297224, so all 171
     * constants lie within a span of 898 and stay positive ints.
     */
    public static final int a = 2131296326;
    public static final int a0 = 2131296491;
    public static final int a1 = 2131296821;
    /**
     * The 2 series has no uppercase members and stops at o2, giving fifteen entries from
     * 2131297193 to 2131297224.
     */
    public static final int a2 = 2131297193;
    public static final int b = 2131296340;
    public static final int b0 = 2131296509;
    public static final int b1 = 2131296822;
    public static final int b2 = 2131297194;
    public static final int c = 2131296349;
    public static final int c0 = 2131296523;
    public static final int c1 = 2131296827;
    public static final int c2 = 2131297195;
    public static final int d = 2131296350;
    public static final int d0 = 2131296524;
    public static final int d1 = 2131296834;
    public static final int d2 = 2131297196;
    public static final int e = 2131296352;
    public static final int e0 = 2131296525;
    public static final int e1 = 2131296835;
    public static final int e2 = 2131297197;
    public static final int f = 2131296354;
    public static final int f0 = 2131296526;
    public static final int f1 = 2131296844;
    public static final int f2 = 2131297198;
    public static final int g = 2131296371;
    public static final int g0 = 2131296527;
    public static final int g1 = 2131296855;
    public static final int g2 = 2131297211;
    public static final int h = 2131296372;
    public static final int h0 = 2131296537;
    public static final int h1 = 2131296867;
    public static final int h2 = 2131297212;
    public static final int i = 2131296383;
    public static final int i0 = 2131296544;
    public static final int i1 = 2131296868;
    public static final int i2 = 2131297215;
    public static final int j = 2131296384;
    public static final int j0 = 2131296545;
    public static final int j1 = 2131296869;
    public static final int j2 = 2131297219;
    public static final int k = 2131296386;
    public static final int k0 = 2131296546;
    public static final int k1 = 2131296872;
    public static final int k2 = 2131297220;
    public static final int l = 2131296387;
    public static final int l0 = 2131296547;
    public static final int l1 = 2131296918;
    public static final int l2 = 2131297221;
    public static final int m = 2131296388;
    public static final int m0 = 2131296548;
    public static final int m1 = 2131296919;
    public static final int m2 = 2131297222;
    public static final int n = 2131296389;
    public static final int n0 = 2131296549;
    public static final int n1 = 2131296930;
    public static final int n2 = 2131297223;
    public static final int o = 2131296390;
    public static final int o0 = 2131296551;
    public static final int o1 = 2131296935;
    public static final int o2 = 2131297224;
    public static final int p = 2131296391;
    public static final int p0 = 2131296554;
    public static final int p1 = 2131296936;
    public static final int q = 2131296392;
    public static final int q0 = 2131296560;
    public static final int q1 = 2131296937;
    public static final int r = 2131296393;
    public static final int r0 = 2131296567;
    public static final int r1 = 2131296938;
    public static final int s = 2131296394;
    public static final int s0 = 2131296647;
    public static final int s1 = 2131296964;
    public static final int t = 2131296396;
    public static final int t0 = 2131296648;
    public static final int t1 = 2131296968;
    public static final int u = 2131296398;
    public static final int u0 = 2131296650;
    public static final int u1 = 2131296972;
    public static final int v = 2131296399;
    public static final int v0 = 2131296660;
    public static final int v1 = 2131297155;
    public static final int w = 2131296403;
    public static final int w0 = 2131296667;
    public static final int w1 = 2131297156;
    public static final int x = 2131296405;
    public static final int x0 = 2131296670;
    public static final int x1 = 2131297157;
    public static final int y = 2131296407;
    public static final int y0 = 2131296671;
    public static final int y1 = 2131297161;
    public static final int z = 2131296409;
    public static final int z0 = 2131296675;
    public static final int z1 = 2131297162;

    /**
     * The private constructor, together with the final class, rules out instances, so everything
     * here is read statically.
     */
    private R$id() {
    }
}

/*
 * Plain holder for six APDU header values (cla, ins, p1, p2, lc, le), stored as ints with getters
 * and setters. Nothing checks ranges, so a value wider than a byte is kept as given; reset()
 * returns all six to zero, the same as a fresh instance.
 */
package com.obvario.smartcardio;

final class ApduHeader {
  private int cla;
  private int ins;
  private int p1;
  private int p2;
  private int lc;
  private int le;

  public final int getP1() { return p1; }


  public final int getLe() { return le; }


  public final int getIns() { return ins; }


  public final int getLc() { return lc; }


  public final int getP2() { return p2; }


  public final int getCla() { return cla; }


  public final void setP1(int p1) { this.p1 = p1; }


  public final void setLe(int le) { this.le = le; }


  public final void setIns(int ins) { this.ins = ins; }


  public final void setLc(int lc) { this.lc = lc; }


  public final void setP2(int p2) { this.p2 = p2; }


  public final void setCla(int cla) { this.cla = cla; }


  public ApduHeader() {}


  public final void reset() {
    cla = ins = p1 = p2 = lc = le = 0;
  }
}

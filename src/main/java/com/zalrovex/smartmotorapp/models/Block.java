/*
 * Holds a block number together with four integer values named adress0 to adress3. The constructor
 * sets all five, and nothing in the class changes them afterwards.
 */
package com.zalrovex.smartmotorapp.models;

public class Block {

  private int number;
  private int adress0;
  private int adress1;
  private int adress2;
  private int adress3;

  /**
   * Arguments are stored in the order given. Nothing is checked or ranged.
   */
  public Block(int number, int adress0, int adress1, int adress2, int adress3) {
    this.number = number;
    this.adress0 = adress0;
    this.adress1 = adress1;
    this.adress2 = adress2;
    this.adress3 = adress3;
  }

  public int getNumber() {
    return number;
  }

  public int getAdress0() {
    return adress0;
  }

  public int getAdress1() {
    return adress1;
  }

  public int getAdress2() {
    return adress2;
  }

  public int getAdress3() {
    return adress3;
  }
}

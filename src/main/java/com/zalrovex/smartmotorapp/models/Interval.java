package com.zalrovex.smartmotorapp.models;

/**
 * Closed range of allowed stored values; both bounds belong to it.
 */
public class Interval {

  private int lowerBound;
  private int upperBound;

  public Interval(int lowerBound, int upperBound) {
    this.lowerBound = lowerBound;
    this.upperBound = upperBound;
  }

  public int getLowerBound() {
    return lowerBound;
  }

  public int getUpperBound() {
    return upperBound;
  }
}

/*
 * Contract for persisting the on-boarding done flag, which the resource writes through.
 */
package org.jalrenor.mc.onboarding.ui;

public interface OnBoardingRepository {

  void setOnBoardingStatus(boolean done);
}

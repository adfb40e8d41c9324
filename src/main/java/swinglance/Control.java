package swinglance;

/** A framework component that actions receive (freelance.cAction.onAction): a browse is one. */
public interface Control {
  /** Opens the chooser of the related code list at the current value. */
  void openRelation();
}

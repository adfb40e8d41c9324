package freelance;

/** Told by an edit control (cEdit.editNotification) each time its text is changed by the user. */
public interface iEditNotification {
  void iEdited(cControl source);
}

package ooclient.processing;

/** What a template is filled from (see Writer): the values of its parameters and the rows of its commands. */
public interface ProcessingContext {
  String getParameter(String name) throws Exception;

  /** Runs the command CMND; its rows then come from fetchCommand. */
  void execCommand(String cmnd) throws Exception;

  /** The next row of the last command's result (its fields), null after the last. */
  String[] fetchCommand() throws Exception;
}

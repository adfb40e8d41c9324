/*
 * Single-method contract that takes a cUniEval and returns a boolean.
 */
package juno;

import freelance.cUniEval;

public interface iKalkCena
{ public boolean iKalkCena(cUniEval tEval);
}

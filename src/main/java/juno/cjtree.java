/*
 * Tree control built from a commander resource. The resource is found by name, copied, and
 * adjusted. Its first two or three top-level children are marked as unpacked. A "rok" node, if
 * present, is filled with year entries from the current year down to loRok. The control is then
 * bound to that resource.
 */
package juno;

import fastx.Resource;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cEdit;
import freelance.cForm;
import freelance.cTreeCtl;
import freelance.cUniEval;

import java.awt.Container;

class cjtree extends cTreeCtl  {
     cBrowse browse;
     protected cEdit label;
	int X,Y;


    public cjtree(Container  parent, String sCommanderName, cBrowse brw, cEdit lab, int loRok)  {
        Resource resource=null;
        if (!cApplet.nullStr(sCommanderName)) {
            // Inheritance checking is turned on only for the lookup and copy, and turned off again
            // afterwards.
            Resource.bCheckInheritance = true;
            // A name with '|' is already a full path; a plain name is looked up under
            // "Commanders".
            resource = sCommanderName.indexOf('|')>=0 ? cUniEval.resources.findResource(sCommanderName) :
                                                     cUniEval.resources.findResource("Commanders|"+sCommanderName);
            if (resource!=null) resource = Resource.copyResourceTo(null, resource, false);
            Resource.bCheckInheritance = false;
        }
        if (resource==null) resource=new Resource();


        expandRoot();

        Resource r = resource.child;
        int i=0;
        // The "dokCED" commander unpacks three top-level nodes; every other commander unpacks two.
        int cnt = "dokCED".equals(sCommanderName) ? 3 : 2;
        while (r!=null && i<cnt) {  r.btreeUnpack=true;  r=r.next; i++; }


        r = resource.findResource("rok");
        if (r!=null) {
        	int rok = ctDateTime.today().year();
        	String s="> "+Integer.toString(rok);
        	r.set(s,s+",1000, ,"+s);
        	// The loop adds one entry per year and stops with rok one below loRok. The final
        	// entry's key uses that value, while the text after it uses loRok.
        	while (rok>=loRok) { s=Integer.toString(rok); r.set(s,s+",1000, ,"+s); rok--; }
        	s="< "+Integer.toString(rok);
        	r.set(s,"< "+Integer.toString(rok+1)+",1000, ,"+"< "+Integer.toString(rok+1));
        }
        setResource(this, resource);

        browse = brw;
        label = lab;
    }         


    public cForm getForm() { return cUniEval.getForm(browse); }

}

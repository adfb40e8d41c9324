/*
 * Scrolls the diary's vertical scrollbar to a third of its maximum, e.g. 900 gives 300.
 */
package crm;

import javax.swing.JScrollBar;

class DiaryClosure2 implements Runnable
{
    final Diary diary;
    public void run() 
    { 
        JScrollBar scrollBar = diary.getVerticalScrollBar();
        scrollBar.setValue(scrollBar.getMaximum() / 3);
    }
    DiaryClosure2(Diary diary) { this.diary = diary; }    
}

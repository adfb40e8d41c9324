/*
 * Callbacks through which a Diary creates items, loads a day's view, builds its save string and
 * handles item activation.
 */
package crm;

import fastx.ctDateTime;

public interface DiaryController
{
    public Diary.DiaryItem DiaryCreateItem(Diary source);
    public boolean DiaryLoadView(Diary source, ctDateTime day);
    public String DiarySaveString(Diary source);
    public void DiaryOnActivateItem(Diary.DiaryItem activeItem);
    public boolean DiaryOnDeactivateItem(Diary.DiaryItem activeItem);
}

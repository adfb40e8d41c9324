package crm;

import fastx.FastXSql;
import fastx.ctDateTime;

import freelance.cApplet;

import java.awt.Graphics;

class DItem extends Diary.DiaryItem
{
    String ATTENDEES = "?";
    boolean modified;
    public DItem(Diary dl)
    {
        super(dl);
        propList = "NAZEV,POPIS,CAS_OD,CAS_DO,PRIVATE,STAV,PARTNER,PRIORITA,OWNER_ID,A_KOD";
        put("STAV", "1");
        put("PRIORITA", "1");
    }
    
    public void paintItem(Graphics g, int y)
    {
        int st = 0, mw; String line, name = get("NAZEV");
        
        y += 14;        
        while (true)
        {
            mw = DiaryForm.measureSubstring(g, name, st, getWidth() - 2);
            if (mw == 0) break;
            line = name.substring(st, st + mw); st += mw;
            
            g.drawString(line, 2, y);
            y += 20;
        }
    }
    
    public String getSaveString(String prepend)
    {
        return super.getSaveString(prepend) +
            ((ATTENDEES != null) ? "\u0007" + prepend + "ATTENDEES=" + ATTENDEES : "");
    }    
    
    // a copy of another appointment is a new one, with its attendees
    public void readFrom(Diary.DiaryItem source)
    {
        super.readFrom(source);
        put("A_KOD", null);
        ATTENDEES = ((DItem)source).ATTENDEES;
    }

    void sqlLoad(FastXSql fs)
    { 
        int i; String prop[] = cApplet.strTokenize(propList, ",");
        properties.clear();
        
        for (i = 0; i < prop.length; i++) put(prop[i], fs.SqlImmeNext());
        FROM = new ctDateTime(get("CAS_OD")); TO = new ctDateTime(get("CAS_DO"));
        settle();
    }
    
    
}

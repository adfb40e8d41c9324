/*
 * A form that lets the user pick a subject, browse its records, plot selected records on a map and
 * overlay report shapes. onCreate binds the controls and registers the form as the browse
 * selection listener, and onNew fetches the subject list from georeports.xr through a dx call.
 * Validating PB_SUBJEKT loads the browse and the report list. A row selection turns rows into map
 * points. PB_REPORT sends the gids of those points and replaces MAP.shapes with the returned
 * shapes. The later steps index the subjects array, so subjects must be loaded first.
 */
package juno.geo;

import fastx.FastX;
import fastx.Resource;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cUniEval;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class fGEOREPORTS extends cUniEval implements ListSelectionListener
{class Report
 {public String name;
 }

 class Subject
 {public String   name,table,kod,wtx;
  public String[] labels;
  public String[] reports;
 }

 Subject[] subjects;
 static final String _del1=new String(new byte[]{0x1});
 
 void loadSubjects()
 {subjects=null;
  SUBJEKT.clear();
  char[] res=cApplet.fastX().fastx("dx",FastX.param("File","georeports.xr")+par("_act","subj")).toCharArray();
  Resource resource=new Resource();
  Resource.load(resource,res,res.length,0);
  if (resource==null || resource.child==null) return;
  
  int subjCount=resource.countChildren();
  Resource child=resource.child;
  subjects=new Subject[subjCount];
  int index=0;
  while (child!=null)
  {Subject subj=subjects[index]=new Subject();
   subj.name=child.get("name");
   subj.table=child.get("table");
   subj.kod=child.get("kod");
   subj.wtx=child.get("wtx");
   // wtx falls back to the table name when the resource omits it, so the browse then loads from
   // the table itself.
   if (subj.wtx==null) subj.wtx=subj.table;
   // The comma-separated labels and report names become arrays; labels name the browse columns
   // that are joined into each point label.
   subj.labels=cApplet.strTokenize(child.get("labels"),",");
   subj.reports=cApplet.strTokenize(child.get("reports"),",");
   SUBJEKT.addItem(subj.name);
   child=child.next;++index;
  }
 }
 
 MapControl MAP;
 
 String marshallGids()
 {String gids=null;
  int pcount=MAP.points.length;
  for (int p=0;p<pcount;++p)
  {MapControl.MapPoint point=MAP.points[p];
   // Each gid is wrapped in single quotes and joined with commas, for example 'A1','B2'.
   gids=cApplet.strcat(gids,",","'"+point.gid+"'");
  }
  return par("gids",gids);
 }
 
 void loadReport(String subject,String report)
 {if (MAP.points==null || MAP.points.length<=0) return;
  char[] res=cApplet.fastX().fastx("dx",FastX.param("File","georeports.xr")+par("_act","report")+par("subj",subject)+par("name",report)+marshallGids()).toCharArray();
  Resource resource=new Resource();
  Resource.load(resource,res,res.length,0);

  int shapesCount=resource.countChildren();

  if (shapesCount>0)
  {MAP.shapes=new MapControl.MapShape[shapesCount];
   Resource shape=resource.child;
   int index=0;
   while (shape!=null)
   {MAP.shapes[index]=MapShapes.create(shape);
    shape=shape.next;++index;
   }
  }else MAP.shapes=null;
  MAP.shapesZoom=-1;
  MAP.repaint();
 }
 
 /**
  * Linear search by name; returns -1 when nothing matches or subjects were never loaded.
  */
 int findSubject(String name)
 {if (subjects!=null)
  {int sx=0;
   while (sx<subjects.length && !name.equals(subjects[sx].name)) ++sx;
   if (sx<subjects.length) return sx;
  }
  return -1;
 }
 
 void loadReports()
 {REPORT.clear();
  String current=SUBJEKT.getText();
  int sx=findSubject(current);
  // An unknown subject, or one without reports, leaves REPORT empty.
  if (sx==-1 || subjects[sx].reports==null) return;
  Subject subject=subjects[sx];
  for (int x=0;x<subject.reports.length;++x) REPORT.addItem(subject.reports[x]);
 }
 
 PF.Choice SUBJEKT;
 PF.Choice REPORT;
 cBrowse BROWSE;
 JPanel SUBZONE;
 
 public void onCreate(String file)
 {super.onCreate(file);
  if (!inForm()) return;
  form.checkModifyOnCancel=false;
  
  MAP=(MapControl)this.getControl("MAP");
  SUBJEKT=(PF.Choice)this.getControl("SUBJEKT");
  REPORT=(PF.Choice)this.getControl("REPORT");
  SUBZONE=(JPanel)form.getComponent("SUBZONE");
  BROWSE=new cBrowse();
  SUBZONE.add(BROWSE,"Center");
  BROWSE.getTable().getSelectionModel().addListSelectionListener(this);
 }
 
 public void onNew()
 {super.onNew();
  if (!inForm()) return;
  loadSubjects();  
 }
 
 public boolean onValidate(String controlName)
 {if(!super.onValidate(controlName)) return false;
  if (controlName.equals("PB_SUBJEKT"))
  {if (BROWSE!=null)
   {BROWSE.load(subjects[findSubject(SUBJEKT.getText())].wtx);
    loadReports();
   }
  }else
  if (controlName.equals("PB_REPORT"))
  {startReport();
  }  
  return true;
 }
 
 void startReport()
 {loadReport(SUBJEKT.getText(),REPORT.getText());
 }
 
 public void valueChanged(ListSelectionEvent e) 
 { int[] selected=BROWSE.getSelectedRows();
   MapControl.MapPoint[] points=new MapControl.MapPoint[selected.length];
   Subject subject=subjects[findSubject(SUBJEKT.getText())];
   // When the browse already has a GX column, the coordinates come from the row; otherwise each
   // selected row costs one query.
   boolean readgxgy=BROWSE.colID("GX")!=-1;
   
   for (int p=0;p<points.length;++p)
   {MapControl.MapPoint point=points[p]=new MapControl.MapPoint();
    int row=selected[p];
    String kod=BROWSE.getNamedColText(row,subject.kod);
    if (readgxgy)
    {point.gx=cApplet.string2double(BROWSE.getNamedColText(row,"GX"));
     point.gy=cApplet.string2double(BROWSE.getNamedColText(row,"GY"));
     // A point is valid only when GVALID is exactly "A".
     point.gvalid="A".equals(BROWSE.getNamedColText(row,"GVALID"));
    }else
    {String kodSql=kod==null ? null : kod.replace("'","''");
     sql.SqlImme("SELECT GX,GY,GVALID FROM "+subject.table+" WHERE "+subject.kod+"='"+kodSql+"'",3);
     point.gx=sql.SqlImmeNextDouble();
     point.gy=sql.SqlImmeNextDouble();
     point.gvalid="A".equals(sql.SqlImmeNext());
    }
    point.label=browseLabel(subject,row);
    point.gid=kod;
   }
   MAP.setPoints(points);
   MAP.repaint();
   // Centres the map on the first selected point; an empty selection leaves the view as it is.
   if (points!=null && points.length>0) MAP.goTo(points[0].gx,points[0].gy);
 }
 
 final String browseLabel(Subject subject,int row)
 {String label=null;
  // The label columns are joined with single spaces in the order listed.
  for (int l=0;l<subject.labels.length;++l) label=cApplet.strcat(label," ",BROWSE.getNamedColText(row,subject.labels[l]));
  return label;
 }
}

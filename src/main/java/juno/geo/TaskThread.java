/*
 * Queues tasks with their data for one worker thread, started by createTaskThread, and runs the
 * newest first, either inline or, after setParallel, on a pool of SubExecutor threads. perform and
 * run share the handlers and data arrays and count under the TaskThread monitor, and perform
 * notifies the worker waiting in run. A SubExecutor counts as idle while its data field is null.
 */
package juno.geo;

import freelance.cApplet;

public class TaskThread implements Runnable
{public static interface Task 
 {void runTask(Object data) throws Exception;
  String describeTask();
 }
 
 protected Task[] handlers;
 protected Task   currentTask;
 
 protected Object[] data;
 protected Object   currentData;

 protected int     count;

 protected boolean doJob;
 
 public static TaskThread createTaskThread(int bufferSize)
 {TaskThread thread=new TaskThread(bufferSize);
  new Thread(thread).start();
  return thread;
 }
 
 protected TaskThread(int bufferSize)
 {handlers=new Task[bufferSize];
  data=new Object[bufferSize];
  count=0;
  doJob=true;
 }
 
 public void clear()
 {synchronized (this)
  {for (int x=0;x<count;++x) {handlers[x]=null;data[x]=null;}  
   count=0;
  }
 }
 
 public boolean anyOtherTask()
 {return count>0;
 }
 
 public boolean contains(Object d)
 {return (exec!=null) ? subExecContains(d) : false;
 }
 
 public Task[] getTaskList() 
 {Task[] list;
  synchronized (this)
  {list=new Task[count];
   for (int x=0;x<count;++x) list[x]=handlers[x]; 
  }
  return list;  
 }
 
 /**
  * Shifts later entries left by one and clears the freed last slot; perform and run call it while
  * holding the monitor.
  */
 public void remove(int ndx)
 {for (int x=ndx;x+1<count;++x)
  {data[x]=data[x+1];handlers[x]=handlers[x+1];
  }
  --count;
  data[count]=null;
  handlers[count]=null;   
 }
 
 public void perform(Task h,Object d)
 {synchronized (this)
  {if (contains(d)) return;
   // When the queue is full, the oldest entry at the end is dropped: with bufferSize 3 and queue
   // [C,B,A], adding D gives [D,C,B].
   if (data.length<=count) remove(data.length-1);
   for (int x=count;x>0;--x)
   {data[x]=data[x-1];handlers[x]=handlers[x-1];
   }
   data[0]=d;handlers[0]=h;
   ++count;
   notify();
  }  
 }
 
 public void kill() {doJob=false;}
 
 public void run()
 {while (doJob) try
  {while (count>0)
   {synchronized (this)
    {currentTask=handlers[0];
     currentData=data[0];
     remove(0);
    }
    if (exec!=null)
    {int ecount=exec.length;
     SubExecutor ex=null;
     // wait for a free executor and hand the task over to it
     while (true)
     {for (int e=0;e<ecount;++e)
      {ex=exec[e];
       if (ex.data==null)
       {ex.perform(currentTask,currentData);
        ex=null;
        break;
       }
      }
      // If no executor had null data, ex stays non-null and the loop polls again after 50 ms.
      if (ex!=null) Thread.sleep(50); else break;
     }
    }else currentTask.runTask(currentData);
    currentData=null;
    currentTask=null;
   }
   synchronized (this)
   {if (count==0) wait();
   }
  }catch (Exception e) {cApplet.handleException(e);}
 }
 
 public static class SubExecutor implements Runnable
 {public volatile Task   task;
  public volatile Object data;
  public void perform(Task t,Object d)
  {task=t;data=d;
   // data is set before notify, so the woken executor leaves its wait loop; resetting data to null
   // after runTask marks it idle again.
   synchronized (this) {this.notify();}
  }
  public void run()
  {while (true) try
   {synchronized (this) {while (data==null) this.wait();}
    task.runTask(data);
    task=null;
    data=null;
   } catch (Exception x) {cApplet.handleException(x);task=null;data=null;}
  }  
 }
 
 public SubExecutor[] exec;
 int cexec;
 
 public void setParallel(int execCount) 
 {if (execCount==0) exec=null; else
  {exec=new SubExecutor[execCount];
   for (int ex=0;ex<execCount;++ex)
   {exec[ex]=new SubExecutor();
    Thread t=new Thread(exec[ex]);
    t.setDaemon(true);t.setPriority(Thread.MIN_PRIORITY); 
    t.start();
   }
  }
 }
 
 /**
  * Matches data by equals against the data each executor is currently running; the pending queue
  * itself is not searched.
  */
 public boolean  subExecContains(Object data)
 {int index=0;
  int execCount=exec.length;
  while (index<execCount && !data.equals(exec[index].data)) ++index;
  return index<execCount;
 }
}

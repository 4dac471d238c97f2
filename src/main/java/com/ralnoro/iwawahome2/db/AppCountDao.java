/*
 * Records app usage sessions in kid_appcount and summarizes them. A session row is inserted with
 * its begin time and later has its end updated. The queries count only rows that lasted at least
 * one minute and convert milliseconds to minutes. Cleanup methods drop rows by age or by kid, and
 * most failures are swallowed and reported as -1, an empty list or null.
 */
package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class AppCountDao {
  private DatabaseHelper dbHelper;
  private Context context;
  public  AppCountDao(Context context,DatabaseHelper dbhelper){
    this.context = context;
    this.dbHelper = dbhelper;
  }
  /**
   * 创建开始一条开始记录
   *
   * @param kid_id id
   * @param app_name 程序名
   * @param begin 开始时间
   * @param end 结束时间
   * @return 记录id
   */
  public long insert(String kid_id,String app_name,long begin,long end){

    long id = -1;
    try {
      ContentValues contentValues = new ContentValues();
      // The begin time doubles as the row key, so a second session starting in the same
      // millisecond fails to insert and -1 is returned.
      contentValues.put("_id", begin);
      contentValues.put("kid_id", kid_id);
      contentValues.put("app_name", app_name);
      contentValues.put("begin", begin);
      contentValues.put("end", end);
      // insert returns the new rowid, or -1 on failure; the exception handler leaves id at -1 as
      // well.
      id = dbHelper.getDatabase(true).insert("kid_appcount", null, contentValues);
    }catch (Exception e){
    }
    return id;
  }

  /**
   * 更新一条记录
   * @param id 记录id
   * @param end 结束时间
   * @return 更新的行数
   */
  public long update(long id,long end){
    long index = -1;
    try{
      // The row is matched on _id, which insert set to the session's begin time.
      String where = "_id = ?";
      String[] args = {String.valueOf(id)};
      ContentValues cv = new ContentValues();
      cv.put("end",end);
      index = dbHelper.getDatabase(true).update("kid_appcount",cv,where,args);
    }catch (Exception e){
    }
    return index;
  }

  public ArrayList<HashMap<String,Object>> getAppStatistics(String kid_id,long begin,long end){
    ArrayList<HashMap<String,Object>> data = new ArrayList<HashMap<String, Object>>();
    Cursor cs = null;
    try{
      ContentValues cv = new ContentValues();
      // Integer division gives whole minutes per app. Sessions of 90000 and 150000 ms sum to
      // 240000, giving total 4 and time 2. Sessions under 60000 ms are ignored, and the begin and
      // end bounds are written into the SQL as numbers.
      String sql = "select app_name, sum (end - begin)/60000 as [total], count (*) as [time] from kid_appcount where end - begin >= 60000 and begin >= "+begin+" and end < "+end+" and kid_id = ? group by app_name order by [total] desc;";
      cs = dbHelper.getDatabase(false).rawQuery(sql,new String[]{String.valueOf(kid_id)});
      for(int i=0;i<cs.getCount();i++){
        cs.moveToNext();
        HashMap<String,Object> app = new HashMap<String, Object>();
        app.put("packname",cs.getString(0));
        // Values are read as strings under the keys packname, tatol and time, in order of total
        // minutes, largest first.
        app.put("tatol",cs.getString(1));
        app.put("time",cs.getString(2));
        data.add(app);
      }
    }catch (Exception e){
    }finally {
      try{
        // cs is null if rawQuery threw; the resulting failure to close is ignored.
        cs.close();
      }catch (Exception e){}
    }
    return data;
  }
  public Cursor getAppStatistics(String kid_id,long begin){
    Cursor cursor = null;
    try{
      ContentValues cv = new ContentValues();
      // percent divides the app's rounded minutes by the kid's rounded minutes since begin, times
      // 100, then rounds. For example, 30 of 120 minutes gives 0.25 * 100 = 25. The kid id is
      // bound twice, once for the subquery and once for the outer query.
      String sql = "select app_name, round(round(sum(end - begin) / 60000.0) * 1.0 / (select round(sum(end - begin) / 60000.0) from kid_appcount where (end - begin) >= 60000 and begin >= " +begin+
          " and kid_id = ?) * 100) as [percent], round(sum (end - begin) / 60000.0) as [total], count (*) as [time] from kid_appcount where end - begin >= 60000" +
          " and begin >= "+begin+" and kid_id = ? group by app_name order by [total] desc;";
      cursor = dbHelper.getDatabase(false).rawQuery(sql,new String[]{String.valueOf(kid_id), String.valueOf(kid_id)});
    }catch (Exception e){
      e.printStackTrace();
    }
    // The caller owns the returned cursor and must close it; it is null when the query fails.
    return cursor;
  }
  public Cursor getAppStatistics(String kid_id){
    Cursor cursor = null;
    try{
      ContentValues cv = new ContentValues();
      // Same calculation as the previous method, but over all of the kid's sessions with no lower
      // time bound.
      String sql = "select app_name, round(round(sum(end - begin) / 60000.0) * 1.0 /(select round(sum(end - begin) / 60000.0) from kid_appcount where (end - begin) >= 60000 and kid_id = ?" +
          ") * 100) as [percent], round(sum(end - begin) / 60000.0) as [total], count (*) as [time] from kid_appcount where end - begin >= 60000 and kid_id = ? group by app_name order by [total] desc;";
      cursor = dbHelper.getDatabase(false).rawQuery(sql,new String[]{String.valueOf(kid_id), String.valueOf(kid_id)});
    }catch (Exception e){
      e.printStackTrace();
    }
    return cursor;
  }

  public ArrayList<HashMap<String,Object>> getKidRecord(String kid_id,String app_name,long begin,long end){

    ArrayList<HashMap<String,Object>> kidRecord = new ArrayList<HashMap<String,Object>>();
    // Lists each session of one app for the kid that lasted at least a minute inside the window.
    // Begin and end come back as strings, and an error leaves the list as far as it had got.
    String sql = "select [begin],[end] from kid_appcount where kid_id= ? and app_name = ? and end-begin>=60000 and begin>="+begin+" and end<"+end;
    try{
      Cursor cs =  dbHelper.getDatabase(false).rawQuery(sql,new String[]{String.valueOf(kid_id), String.valueOf(app_name)});
      Log.e("TAG",cs.getCount()+"-------------------------------");
      if(cs.moveToFirst()){
        do{
          HashMap<String,Object> map = new HashMap<String,Object>();
          map.put("begin",cs.getString(0));
          map.put("end",cs.getString(1));
          kidRecord.add(map);
        }while (cs.moveToNext());
      }
      cs.close();
    }catch (Exception e){}
    return kidRecord;
  }
  //清除指定时间之前的记录
  public boolean deleteAppCountRecord(long begin){
    // Removes every session, for any kid, that began before the given time.
    String sql = "delete from kid_appcount where begin<"+begin;
    try{
      dbHelper.getDatabase(true).execSQL(sql);
      return true;
    }catch (Exception e){
      return false;
    }

  }
  public boolean deleteKidRecord(String kid_id){
    String sql = "delete from kid_appcount where kid_id=?";
    try{
      // kid_id is bound as a parameter. The result only says whether the statement ran, not how
      // many rows were removed.
      dbHelper.getDatabase(true).execSQL(sql, new Object[]{kid_id});
      return true;
    }catch (Exception e){
      return false;
    }
  }
}

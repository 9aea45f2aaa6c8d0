package com.alsatec.tools_privacyspacy.supmm;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskListParser {

    static String taskIdKey = String.valueOf(new char[]{});
    static String taskNameKey = String.valueOf(new char[]{});
    static String releaseTimeBeginKey=String.valueOf(new char[]{});
    static String releaseTimeEndKey=String.valueOf(new char[]{});
    static String appPkgsKey=String.valueOf(new char[]{});
    static String iconKey=String.valueOf(new char[]{});
    static String urlKey=String.valueOf(new char[]{});

    public static void saveTaskList(Context context, String result){
        if(!TextUtils.isEmpty(result) && !"0".equals(result)){
            try {
                JSONArray jsonArray = new JSONArray(result);
                if(jsonArray.length() > 0){
                    List<MMBean> taskList=new ArrayList<>();
                    for(int i = 0; i <jsonArray.length(); ++i){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        MMBean task=new MMBean();
                        if(jsonObject.has(taskIdKey)){
                            task.task_id = jsonObject.getString(taskIdKey);
                        }
                        if(jsonObject.has(taskNameKey)){
                            task.task_name = jsonObject.getString(taskNameKey);
                        }
                        if(jsonObject.has(releaseTimeBeginKey)){
                            task.release_time_begin = jsonObject.getString(releaseTimeBeginKey);
                        }
                        if(jsonObject.has(releaseTimeEndKey)){
                            task.release_time_end = jsonObject.getString(releaseTimeEndKey);
                        }
                        if(jsonObject.has(appPkgsKey)){
                            task.app_pkgs = jsonObject.getString(appPkgsKey);
                        }
                        if(jsonObject.has(iconKey)){
                            task.icon = jsonObject.getString(iconKey);
                        }
                        if(jsonObject.has(urlKey)){
                            task.url = jsonObject.getString(urlKey);
                        }
                        taskList.add(task);
                    }
                    if(taskList.size() > 0){
                        MMBeanList beanList = new MMBeanList();
                        beanList.setMmBeanList(taskList);
                        MMBeanStorage.saveMMBeanList(context, beanList);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static List<MMBean> getTaskList(Context context) {
        MMBeanList beanList = MMBeanStorage.loadMMBeanList(context);
        return beanList != null ? beanList.getMmBeanList() : null;
    }


}

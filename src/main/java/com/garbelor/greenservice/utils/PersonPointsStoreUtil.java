/*
 * Persists one points record (points, rating, rank) in private preferences as a single
 * semicolon-joined string under one key; save encodes it, get decodes it, and delete blanks the
 * value so a later get returns an entity with unset fields.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.garbelor.greenservice.model.PersonPotinsEntity;

public class PersonPointsStoreUtil {
	
	public static void save(Activity context,PersonPotinsEntity personPotinsEntity){
		
		SharedPreferences sp = context.getSharedPreferences("person.points.store.file.name", Context.MODE_PRIVATE); 
		Editor editor = sp.edit();
		// The three fields must not contain ';', or decoding would misalign them; a null field is
		// written as the text "null".
		String userInfo = change2String(personPotinsEntity);
		
		editor.putString(
				"person.points.store.key.value",
				userInfo);
		editor.commit();
	}
	
	public static void delete(Activity context){
		SharedPreferences sp = context.getSharedPreferences("person.points.store.file.name", Context.MODE_PRIVATE); 
		Editor editor = sp.edit();
		
		editor.putString(
				"person.points.store.key.value",
				"");
		editor.commit();
	}

	private static String change2String(PersonPotinsEntity personPotinsEntity) {
		
		return personPotinsEntity.points+";"+personPotinsEntity.rating+";"+personPotinsEntity.rank;
	}

	public static  PersonPotinsEntity get(Activity context){
		SharedPreferences sp = context.getSharedPreferences("person.points.store.file.name", Context.MODE_PRIVATE);  
		String sLoginResult = sp.getString("person.points.store.key.value", "");
		return change2Entity(sLoginResult);
	}

	private static PersonPotinsEntity change2Entity(String sLoginResult) {
		String[] strings = sLoginResult.split(";");
		PersonPotinsEntity info = new PersonPotinsEntity();
		// With fewer than three parts the fields stay unset, e.g. for the "" left by delete or
		// never saving (split gives one empty part); split also drops trailing empty parts, so
		// "5;4;" yields two and is not loaded.
		if(strings!=null&&strings.length>2){
			info.points = strings[0];
			info.rating = strings[1];
			info.rank = strings[2];
		}
		
		return info;
	}
	

}

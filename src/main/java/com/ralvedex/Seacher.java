/*
 * Deletes PNG and JPG images under the client's uires folder when nothing in its csb, script or
 * data folders appears to reference them. main first loads every line of those folders into
 * bufferedReaderList. It then scans Lua scripts under script for image names built by string
 * concatenation and records their fixed fragments in spliceList. Only after that does it walk
 * uires, keeping an image if its base name appears in any buffered line or its path contains any
 * recorded fragment. The client folder is derived from the class path, and printed output goes to
 * tools/Seacher.txt under it.
 */
package com.ralvedex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class Seacher {

	/**
	 * Holds the result of the most recent checkImgUsed call: 1 if the name was found, 0 if not.
	 */
	public static int imgUsed = 0 ;
	/**
	 * Path fragments taken from concatenated image names, with separators converted to the
	 * platform's; an image whose path contains any of them is kept.
	 */
	public static ArrayList<String> spliceList = new ArrayList<String>();
	public static ArrayList<String> spliceLuaList = new ArrayList<String>();
	/**
	 * One list of lines per file read by readFileBuffer, in directory walk order.
	 */
	public static ArrayList<ArrayList<String>> bufferedReaderList = new ArrayList<ArrayList<String>>();
	
	private static Logger logger = Logger.getLogger(Seacher.class);   

	/**
	 * Running total of the bytes of deleted images.
	 */
	private static long filesSize= 0;
	/**
	 * Plain substring search across every buffered line, so a name like "bg" is also found inside
	 * "bg_big"; returns 1 at the first hit and 0 if no line matches.
	 */
	public static int checkImgUsed(String imgName) throws IOException
	{	
		for (int i = 0; i < bufferedReaderList.size(); i++) 
		{	
			ArrayList<String> strList= bufferedReaderList.get(i);
			
			for (int j=0; j < strList.size(); j++)
			{
				String lineTxt=strList.get(j);
				
				if(lineTxt.indexOf(imgName, 0) !=-1 )
				{
					return 1;
				}
			}
		}
		return 0;
	} 

	// 删除未被引用的 png/jpg 图片
	public static void getUIImg(String path) throws IOException
	 {
		File file = new File(path);
		
		File[] files = file.listFiles();
		
		// The skip below is checked at every depth, so any file or folder named animation, Default
		// or launcher is never examined or deleted.
		for (File f : files)
		{	
			if(f.getName().equals("animation") || f.getName().equals("Default") || f.getName().equals("launcher")  )
			{
				continue;
			}			
			if (!f.isDirectory()) 
			{
				String str =f.getName();
			    if( str.indexOf(".png",0) !=-1  )
			    {	 
			    		// The base name is everything before the first ".png", e.g. "btn_ok.png"
			    		// gives "btn_ok".
			    		int dotIndex = str.indexOf(".png");
						String imgStr = str.substring(0,dotIndex);
						imgUsed=Seacher.checkImgUsed(imgStr);
			    	
			    	if(imgUsed ==0 )
					{	
			    		boolean isUsed = false; 
					
				    	String filePath = f.getPath();
				    	for(int i = 0; i < spliceList.size(); i++)
				    	{
				    		String spliceStr =spliceList.get(i);
							if (filePath.indexOf(spliceStr) !=-1) 
							{
								isUsed = true;
								break;
							}
						}
				    	 
					if(!isUsed)
						{ 
							 filesSize+=f.length();
								System.out.println(filePath +"  —— 删除文件     \n" );
								logger.debug(filePath +"  —— 删除文件     \n" ); 
								
								f.delete();  
						}
					}
				}
				
			    // Same test as for ".png", applied separately, so a name holding both extensions
			    // is checked twice.
			    if( str.indexOf(".jpg",0) !=-1  )
			    {  	    	 
			    	int dotIndex = str.indexOf(".jpg");
					String imgStr = str.substring(0,dotIndex);
					imgUsed=Seacher.checkImgUsed(imgStr); 
			    	
			    	if(imgUsed ==0 )
					{	
			    		boolean isUsed = false;  
			    	
				    	String filePath = f.getPath();
				    	for(int i = 0; i < spliceList.size(); i++)
				    	{
				    		String spliceStr =spliceList.get(i);
							if (filePath.indexOf(spliceStr) !=-1) 
							{
								isUsed = true;
								break;
							}
						}
				    	 
					if(!isUsed)
						{ 				
							  filesSize+=f.length();
								System.out.println(filePath +"  —— 删除文件     \n" );
								logger.debug(filePath +"  —— 删除文件     \n" );
								
								f.delete();  
						}
					
					}
				}
				
			} else
			{
				getUIImg(f.getPath() + "/");
			} 
		} 
	 }	 

	public static String getToolsPath()
	{
		// Resolves the class path root, then URL-decodes it so escaped characters such as %20
		// become spaces.
		String realPath = Seacher.class.getClassLoader().getResource("").getPath();
		File file = new File(realPath);
		realPath = file.getAbsolutePath();
		try 
		{
			realPath = URLDecoder.decode(realPath, "utf-8");
		} catch (Exception e) 
		{
			e.printStackTrace();
		} 
		return realPath;
	}
	
	public static String getClientPath()
	{
		String realPath = getToolsPath();
		
		// Requires "tools" in the path; e.g. "/home/a/client/tools/bin" has "tools" at 15, so the
		// cut at 14 yields "/home/a/client" without the trailing separator.
		int cPathLastIndex = realPath.lastIndexOf("tools") - 1; 
		
		String cPath = realPath.substring(0, cPathLastIndex); 
		
		return cPath;
	}

	/** 
	 * 遍历dir目录下的所有文件 
	 * 
	 * @param dirPath
	 *            需要遍历的文件目录 
	 */
	  
	public static void forAllFile(String dirPath,String str) {
		
		File file = new File(dirPath);
		
		// 获取其file对象
		File[] fileArr = file.listFiles();
		// 遍历 File[] 数组 
		for (File f : fileArr) 
		{	 
			if (!f.isDirectory()) 
			{ 
				// 非目录,读取文件内容
			 readTxtFile(f,str); 
			} else 
			{ // 是目录 
				forAllFile(f.getPath(),str);
				
			}
		} 
	}	 
 	public static void readTxtFile(File file,String keyword) 
	{
		try {
			// Scripts are decoded as GBK, the same encoding used for the buffered files.
			String encoding = "GBK"; 
 
			// Every line containing the keyword is inspected; the file is listed once.
			if (file.isFile() && file.exists() && file.getName().indexOf(".lua")!=-1) 
			{ // 判断文件是否存在
				
				InputStreamReader read = new InputStreamReader(new FileInputStream(file), encoding);// 考虑到编码格式
				BufferedReader bfr = new BufferedReader(read);
				String lineTxt = null;
				while ((lineTxt = bfr.readLine()) != null) 
				{
				
				int findIndex = lineTxt.indexOf(keyword);
				
				if(findIndex==-1)
				{
					continue;
				}
				
				//找到头
		      		int index = lineTxt.lastIndexOf("\"..",findIndex);
					if( index != -1)
					{
					// Takes the prefix from its last "/", or from its opening quote if there is
					// none; e.g. "ui/icon_"..i..".png" gives "/icon_", and "icon_"..i..".png"
					// gives "icon_" once the quote is removed.
					int index2 = lineTxt.lastIndexOf("/",index);
					
					if(index2==-1)
					{
						index2 = lineTxt.lastIndexOf("\"",index-1);
					} 
					if( index2 != -1 )
					{
						 String ress = lineTxt.substring(index2,index);
						 
						 // A prefix that is only a separator, as in "ui/"..name..".png", is
						 // skipped because it would match every image path and keep everything.
						 if(ress.equals("/") ||  (ress.length()<=2 && ress.indexOf("/")!=-1))
						 {
							 continue;
						 }
						 
						 ress = ress.replace("/", File.separatorChar+"");
	    				
						 ress=ress.replace("\"", "");
						 
						spliceList.add(ress);
						if(!spliceLuaList.contains(file.getPath()))
						{
							spliceLuaList.add(file.getPath());
						}
					}
					}

				}
				read.close();
			} else 
			{
				System.out.println("找不到指定的文件");
			}
		} catch (Exception e) 
		{
			System.out.println("读取文件内容出错");
			e.printStackTrace();
		}

	}		 
 
	public static void allFileBuffer(String dirPath)
	  {
	  		File file = new File(dirPath);
	  		
	  		File[] fileArr = file.listFiles();
	  		
	  	 for (File f : fileArr) 
		 {	 
			if (!f.isDirectory()) 
			{ 
			 readFileBuffer(f);
			 
			} else 
			{ 
				allFileBuffer(f.getPath());
			}
		 }   
	  } 

	public static void readFileBuffer(File file) 
	{
		try 
		{
			String encoding = "GBK";
			 
			// Every file is read, whatever its extension, so matches may also come from data or
			// layout files.
			if (file.isFile() && file.exists()) 
			{ 
				InputStreamReader read = new InputStreamReader(new FileInputStream(file), encoding);// 考虑到编码格式
				BufferedReader bfr = new BufferedReader(read);
				ArrayList<String> strList = new ArrayList<String>(); 
				String lineTxt = null;
				while ((lineTxt = bfr.readLine()) != null) 
				{
					strList.add(lineTxt);
				}
				bufferedReaderList.add(strList);
				bfr.close();
				read.close();
			} else 
			{
				System.out.println("找不到指定的文件");
			}
		} catch (Exception e) 
		{
			System.out.println("读取文件内容出错");
			e.printStackTrace();
		} 
	}	 
	private static void readAllFileBuffer()
	{    
	  // Folders searched for references to image names.
	  String cPath = getClientPath();
  		
	  String ccsStr =  cPath+ File.separatorChar +"csb";
	  String scriptStr =  cPath + File.separatorChar+"script";
	  String dataStr =  cPath + File.separatorChar+"data";

	  String[] seacherPath = {ccsStr,scriptStr,dataStr};
	  
	  for(int i=0;i<seacherPath.length;i++)
	  {
		  allFileBuffer(seacherPath[i]); 
	  } 
	}   

	 public static void main(String[] args) throws IOException 
	 {  
		 BasicConfigurator.configure(); 
		 logger.debug("=========开始检测资源，大约消耗1~2分钟========="); 
		  try 
			 {
		         // From here on System.out writes to the report file, so the deletion list and the
		         // Lua listing land there.
		         PrintStream ps = new PrintStream(getClientPath() + "/tools/Seacher.txt");
		         System.setOut(ps);
		     } catch (FileNotFoundException e) 
		     {
		         e.printStackTrace();
		     }
	 
		 	// Order matters: lines must be buffered and fragments collected before getUIImg runs,
		 	// or referenced and loop-built images would be deleted.
		 	readAllFileBuffer(); 
		  String cPath = getClientPath();
	  
  			String directry = cPath + File.separatorChar + "script";
  		 
  			// The keywords include the quotes, so only lines containing ".png" or ".jpg" as a
  			// separate string literal, as used when a name is concatenated, are analysed.
  			String[] str = {"\".png\"","\".jpg\""}; 
 
  			for(int i=0;i<str.length;i++)
  			{
  				forAllFile(directry,str[i]);
  			}
  	 
  			String  picdir  = cPath + File.separatorChar + "uires";
  			getUIImg(picdir);  
  			System.out.println("\n\n\n\n");
  			// Lists the Lua files that produced at least one path fragment.
  			System.out.println("以下的lua文件是在代码中使用了for循环加载了图片\n");
  			for(int i=0;i<spliceLuaList.size();i++)
  			{
  				System.out.println(spliceLuaList.get(i));
  			}
	 }
}

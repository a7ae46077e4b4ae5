/*
 * Appends plain-text trace records to a log file under the path from AppFileUtil.getSDPath(). The
 * file is opened lazily into the shared static writer, which stays open for later calls. Opening
 * writes a starred banner with the date. Each writeLog call adds a dashed timestamp line, then the
 * file and function names when they are non-null, then flushes. write is an alias for writeLog.
 */
package com.ralderia.app.logger;

import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.CommonUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class FileLogger
{
    static FileWriter writer = null;
    
    static FileWriter openWriter()
    {
        if ( writer == null )
        {
            String path = AppFileUtil.getSDPath() + "/Foxit/FxLog.txt";
            try 
            {
                new File(path).getParentFile().mkdirs();
                // The file is opened in append mode, so records from earlier runs are kept. On an
                // IOException, writer stays null and the next call tries to open it again.
                writer = new FileWriter(path, true);
                
                Date date = new Date();
                String strDate = "* " + CommonUtil.formatTimeDate(date) + "\r\n";
                writer.write("************************************************************\r\n");
                writer.write(strDate);
                writer.write("************************************************************\r\n");
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
        
        return writer;
    }
    
    static void writeTimestampLine()
    {
        // This uses writer directly, so it must only run after openWriter has returned non-null.
        String strDate = CommonUtil.formatTimeMillis(new Date());
        try 
        {
            writer.write("------------------------------------------------------------\r\n");
            writer.write(strDate);
            writer.write("\r\n");
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }        
    }
    
    public static int writeLog(String fileName, String functionName)
    {
        if ( !LogConfig.isLogEnabled() )
            return 0;
        
        if ( openWriter() == null )
            return 0;
        
        try 
        {
            writeTimestampLine();
            
            if ( fileName != null )
            {
                writer.write(fileName);
                writer.write("\r\n");
            }
            
            if ( functionName != null )
            {
                writer.write(functionName);
                writer.write("\r\n");
            }
            
            writer.flush();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        } 
        
        // The method returns 1 even when a write inside the try failed. It returns 0 only when
        // logging is disabled or the file could not be opened.
        return 1;
    }

    public static int write(String fileName, String functionName)
    {
        return writeLog(fileName, functionName);
    }
}

/*
 * Runs the client window and waits for it to signal exit. It then replaces the current jar with a
 * downloaded update if one exists, and exits. The update path depends on the operating system: a
 * bare file name in the working directory on Windows, or a path inside the application bundle on
 * macOS.
 */
package com.valrodor.live.client.update;

import com.valrodor.live.client.view.ThinClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;

public class BootLoader
{
	public static void main(String[] args)
	{
		ThinClient connectionManager = null;
		
		try
		{
			connectionManager = new ThinClient(args);
			
			// Polls once a second until the client asks to exit.
			while(!connectionManager.isExitNow()) { Thread.sleep(1000); }
			
			String cmUpdateFilePath = "";
			String OS = System.getProperty("os.name").toUpperCase();
			if(OS.contains("WIN"))
				cmUpdateFilePath = "cm_update.jar";
			else if(OS.contains("MAC"))
			{
				cmUpdateFilePath = String.format("%s%s%s%s%s%s%s%s%s",
						"EcoSmart Live Connection Manager.app",
						System.getProperty("file.separator"),
						"Contents",
						System.getProperty("file.separator"),
						"Resources",
						System.getProperty("file.separator"),
						"Java",
						System.getProperty("file.separator"),
						"cm_update.jar"
						);
			}
			 
			File newCm = new File(cmUpdateFilePath);
			if(newCm.exists())
			{
				// copy the downloaded update over the current jar, then delete the update file
			    File oldCm = new File(cmUpdateFilePath.replace("cm_update.jar", "cm.jar"));
			    
				InputStream in = new FileInputStream(newCm);
				OutputStream out = new FileOutputStream(oldCm);
				
	            // Copies in 1 KB chunks until read returns no more bytes.
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = in.read(buf)) > 0){
	                out.write(buf, 0, len);
	            }
	            in.close();
	            out.close();
	            System.out.println("File copied.");			    
			    
	            newCm.delete();	          
			}
	
			System.exit(0);
		}
		catch(Exception ex)
		{
			// Any failure, including one during the copy, shows a fatal-error dialog and still
			// exits with status 0.
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, "A fatal error occurred while launching the application. The application will close now.", "Fatal Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}
}

/*
 * A background Swing job that turns a pan and a multispectral raster into one fused raster. It
 * first runs `CropRasterDomain` to crop the multispectral data, then runs one pan-sharpening
 * worker chosen from the technique string into a temporary file. It moves that file to the output
 * path only if every step reported true. It blocks on each step by polling `isDone` with sleeps,
 * and registers each step in the shared worker list. At the end it shows a result dialog, resets
 * the progress bar, text fields and buttons, and `done()` deletes the intermediate files.
 */
package fusion;

import java.awt.Component;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class GenerateFusedDataset extends SwingWorker<Boolean, Integer>
{

	FileDetails MxDatasetFile;
	FileDetails PanDatasetFile;
	FileDetails FusedDatasetFile;

	/**
	 * Both start empty and are handed to the step workers; the move and the cleanup later read
	 * whatever file objects those workers leave in them.
	 */
	FileDetails tempFusedDatasetFile;
	FileDetails cropped_MxDatasetFile;
	
	String FusionTechnique;

	JProgressBar ProgressBar;
	Component ButtonsArray[];
	JTextField TextFieldsArray[];
	/**
	 * Every step worker started here is appended to this list, and a normal run clears the list at
	 * its end.
	 */
	ArrayList<SwingWorker> SwingWorkerArrayList;

	/**
	 * Gates the memory, timing and cleanup console output.
	 */
	boolean debug_flag = false;

	/**
	 * `new String(fusionTechnique)` throws `NullPointerException` if no technique is given.
	 */
	public GenerateFusedDataset(FileDetails outputFusedFile, FileDetails panFile, FileDetails MxFile, String fusionTechnique, JProgressBar progresBar, Component[] buttonsArray, JTextField[] textfieldsArray, ArrayList<SwingWorker> swingWorkerArray)
	{
		FusedDatasetFile = outputFusedFile;
		PanDatasetFile = panFile;
		MxDatasetFile = MxFile;
		FusionTechnique = new String(fusionTechnique);
		ProgressBar = progresBar;
		ButtonsArray = buttonsArray;
		TextFieldsArray = textfieldsArray;
		SwingWorkerArrayList = swingWorkerArray;
		
		tempFusedDatasetFile = new FileDetails();
		cropped_MxDatasetFile = new FileDetails();

	}

	@Override
	public Boolean doInBackground()
	{
		System.out.println("Running GenerateFusedDataset Thread");
		long stTime = System.currentTimeMillis();

		//Use invokeLater since we are doing UI work here.
		SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						ProgressBar.setMinimum(0);
						ProgressBar.setMaximum(100);
						ProgressBar.setValue(0);
					}
				}
		);

		// Buttons stay disabled until `EnableRelatedSwingComponents` runs near the end of a run
		// that was not interrupted.
		DisableRelatedSwingComponents();

		// Requests garbage collection twice and then waits 5 s before any step starts. An
		// interrupt during this wait returns false with nothing started and the buttons still
		// disabled.
		Runtime rt4gc = Runtime.getRuntime();
		rt4gc.gc();
		System.gc();
		try
		{
            Thread.sleep(5000);
        }catch(InterruptedException e)
		{
            e.printStackTrace();
            return false;
         }

		// Converts byte counts to whole mebibytes, e.g. 2147483648 / 1048576 = 2048.
		int MegaBytes = 1024 * 1024;

		if(debug_flag)
		{
        	System.out.println("Maximum available Memory in JVM(MB) = "+ (Runtime.getRuntime().maxMemory() / MegaBytes));
        	System.out.println("Total Memory(MB) = "+              (Runtime.getRuntime().totalMemory()/ MegaBytes));
        	System.out.println("Free Memory(MB) = "+                (Runtime.getRuntime().freeMemory() / MegaBytes));
        	System.out.println("Used Memory(MB) = "+              ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / MegaBytes));
        }

            // Crop the multispectral dataset to the pan dataset's domain before fusing
            SwingWorker cropMX = new CropRasterDomain(cropped_MxDatasetFile, MxDatasetFile, PanDatasetFile, null);
            SwingWorkerArrayList.add(cropMX);
            cropMX.execute();
            // Polls every 5 s, so the next step starts up to 5 s after cropping ends. An
            // interrupt, such as one from cancel(true), ends the job.
            do
			{
                try
				{
                    Thread.sleep(5000);
                }catch(InterruptedException e)
				{
                   e.printStackTrace();
                   return false;
                }
            }while( cropMX.isDone() != true );
            // `status` starts as the crop result and each fusion branch ANDs its own result in. A
            // failed crop therefore still lets fusion run, but it blocks the move.
            boolean status = Succeeded(cropMX);


            // Techniques are matched by substring in this order, so the first name found wins.
            // With no match, no fusion runs and execution goes straight to the move, which fails.
            if(FusionTechnique.contains("HPF"))
			{
                SwingWorker fusionHPF = new PanSharpHPF(tempFusedDatasetFile, PanDatasetFile, cropped_MxDatasetFile, ProgressBar);
                SwingWorkerArrayList.add(fusionHPF);
                fusionHPF.execute();
                // Fusion steps are polled every 20 s, so the move can lag the step's end by up to
                // 20 s.
                do
				{
                    try 
					{
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    }
                } while (fusionHPF.isDone() != true);
                status = Succeeded(fusionHPF) && status;
            }
			else if(FusionTechnique.contains("SVR"))
			{
               SwingWorker fusionSVR = new PanSharpBlockSVR(tempFusedDatasetFile, PanDatasetFile, cropped_MxDatasetFile, ProgressBar);
               SwingWorkerArrayList.add(fusionSVR);
               fusionSVR.execute();
               do 
				{
                    try 
					{
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    }
                } while (fusionSVR.isDone() != true);
                status = Succeeded(fusionSVR) && status;
            }
			else if(FusionTechnique.contains("Brovey"))
			{
                SwingWorker fusionBrovey = new PanSharpBrovey(tempFusedDatasetFile, PanDatasetFile, cropped_MxDatasetFile, ProgressBar);
                SwingWorkerArrayList.add(fusionBrovey);
                fusionBrovey.execute();
                do 
				{
                    try
					{
                        Thread.sleep(20000);
                    } catch (InterruptedException e){
                        e.printStackTrace();
                        return false;
                         }
                } while (fusionBrovey.isDone() != true);
                status = Succeeded(fusionBrovey) && status;
            }
			else if(FusionTechnique.contains("IHS"))
			{
                SwingWorker fusionIHS = new PanSharpIHS(tempFusedDatasetFile, PanDatasetFile, cropped_MxDatasetFile, ProgressBar);
                SwingWorkerArrayList.add(fusionIHS);
                fusionIHS.execute();
                do 
				{
                        try 
						{
                           Thread.sleep(20000);
                        } catch (InterruptedException e)   {
                           e.printStackTrace();
                           return false;
                        }
                } while (fusionIHS.isDone() != true);
                status = Succeeded(fusionIHS) && status;
            }
			else if(FusionTechnique.contains("YIQ"))
			{
                SwingWorker fusionYIQ = new PanSharpYIQ(tempFusedDatasetFile, PanDatasetFile, cropped_MxDatasetFile, ProgressBar);
                SwingWorkerArrayList.add(fusionYIQ);
                fusionYIQ.execute();
                do 
				{
                        try 
						{
                            Thread.sleep(20000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return false;
                        }
                } while (fusionYIQ.isDone() != true);
                status = Succeeded(fusionYIQ) && status;
            }


            try
			{
                // With ATOMIC_MOVE, a file system that cannot move atomically makes Files.move
                // throw AtomicMoveNotSupportedException. The move runs only after every step
                // succeeded; a failed step or move, including a null file object when no
                // technique matched, shows the failure dialog instead of the success one.
                java.nio.file.CopyOption[] options = { StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE };
                if(status)
                java.nio.file.Files.move(tempFusedDatasetFile.getFileObject().toPath(), FusedDatasetFile.getFileObject().toPath(), options);
            }
            catch (Exception e)
			{
                e.printStackTrace();
                status = false;
            }
	    	// Sets the bar to 100 through `process`.
	    	publish( new Integer[]{ 100 } );

	    	long stopTime = System.currentTimeMillis();
	    	if(debug_flag)
	    	{
                // Integer division truncates, e.g. 65432 ms prints 65 seconds.
                System.out.println("Total Time Taken for Fusion = " + ( (stopTime - stTime) / (1000) ) + "\t seconds");
            }
	    	
	    	// Both dialogs read the output file's name, so `FusedDatasetFile` must still hold a
	    	// file object here.
	    	String message = new String("Output Fused  FileName : " + FusedDatasetFile.getFileObject().getName() + "\nCreation Over............");
			// The dialog is modal, so the reset steps below wait until the user closes it.
			if(status)
			JOptionPane.showMessageDialog( null, message, "Output Fused File Creation Over", JOptionPane.INFORMATION_MESSAGE);
			else
			JOptionPane.showMessageDialog( null, "Output Fused  FileName : " + FusedDatasetFile.getFileObject().getName() + "\nCreation Failed", "Output Fused File Creation Failed", JOptionPane.ERROR_MESSAGE);
	    	
			// Puts the bar back to 0 after the result has been shown.
			publish( new Integer[]{ 0 } );
            // The output file object is cleared after the dialog has used its name. As a result,
            // `done()` finds it null and does not touch the output on a normal finish.
            SetAllFileObjectsToNULL();
	    	ClearRelatedTextFields();
	 	    	EnableRelatedSwingComponents();
            SwingWorkerArrayList.clear();

			System.out.println("Exiting GenerateFusedDataset Thread .....");
			return status;

	}

	/**
	 * True when the step returned true; a step that threw or returned false counts as failed.
	 */
	private boolean Succeeded(SwingWorker step)
	{
		try
		{
			return Boolean.TRUE.equals(step.get());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Through `FileDetails.setFileObject`, this keeps the old filename and drops only the handle.
	 */
	public void SetAllFileObjectsToNULL()
	{
		FusedDatasetFile.setFileObject(null);
	}

	public void DisableRelatedSwingComponents()
	{
		// Loops over every component in `ButtonsArray`; `EnableRelatedSwingComponents` reverses
		// it.
		for(int i=0; i< ButtonsArray.length; i++)
		{
			ButtonsArray[i].setEnabled(false);
		}
	}
	public void EnableRelatedSwingComponents()
	{
        for(int i=0; i< ButtonsArray.length; i++)
        {
            ButtonsArray[i].setEnabled(true);
        }
	}

	public void ClearRelatedTextFields()
	{
        for(int i=0; i< TextFieldsArray.length; i++)
        {
            // Setting null text empties each field.
            TextFieldsArray[i].setText(null);
        }
	}
	
	/**
	 * Removes the cropped and temporary fused files if their file objects are set. Each file is
	 * tried with `Files.deleteIfExists` and then `File.delete` if it still exists. After a
	 * successful move the temporary path no longer exists, so nothing is deleted there. One `try`
	 * covers both files, so an exception on the cropped file skips the temporary one. It always
	 * returns true.
	 */
	public boolean DeleteIntermediateFiles()
	{
		try
		{
			if(cropped_MxDatasetFile.getFileObject() != null)
			{
				if(debug_flag)
				{
					System.out.println("leftoutFileObject = " +  cropped_MxDatasetFile.getFileObject().getAbsolutePath() + "\tFile existing Status = " + cropped_MxDatasetFile.getFileObject().exists());
				}

					java.nio.file.Files.deleteIfExists(cropped_MxDatasetFile.getFileObject().toPath());
					if(cropped_MxDatasetFile.getFileObject().exists())
					{
						cropped_MxDatasetFile.getFileObject().delete();
					}



			}
			if(tempFusedDatasetFile.getFileObject() != null)
			{
				if(debug_flag)
				{
					System.out.println("leftoutFileObject = " +  tempFusedDatasetFile.getFileObject().getAbsolutePath() + "\tFile existing Status = " + tempFusedDatasetFile.getFileObject().exists());
				}

					java.nio.file.Files.deleteIfExists(tempFusedDatasetFile.getFileObject().toPath());
					if(tempFusedDatasetFile.getFileObject().exists())
					{
						tempFusedDatasetFile.getFileObject().delete();
					}



			}
	    }
	    catch(Exception e)
		{
            e.printStackTrace();
        }
		return true;
	}

	@Override
	protected void process(List<Integer> Values) 
	{		
		// Published values arrive in batches and only the last is shown, e.g. [100, 0] sets the
		// bar to 0.
		int mostRecentValue = Values.get(Values.size()-1);
		ProgressBar.setValue(mostRecentValue);
	}

	@Override
	protected void done() 
	{
		// On cancellation the intermediate files are deleted and so is the output file if its
		// object is still set. The object is still set unless `doInBackground` already reached
		// `SetAllFileObjectsToNULL`.
		if (isCancelled()) 
		{
			if(debug_flag)
			{
				System.out.println("GenerateFusedDataset - Experiment session cancelled by user. Closing Session...");
			}


				if(debug_flag)
                {
                    System.out.println("GenerateFusedDataset - Deleting Intermediate Files.");
                }
				DeleteIntermediateFiles();

                try
                {
                    // A separate `try` from the intermediate deletion, so a failure there does not
                    // stop this one.
                    if(FusedDatasetFile.getFileObject() != null)
                    {
                        if(debug_flag)
                        {
                            System.out.println("leftoutFileObject = " +  FusedDatasetFile.getFileObject().getAbsolutePath() + "\tFile existing Status = " + FusedDatasetFile.getFileObject().exists());
                        }

                        java.nio.file.Files.deleteIfExists(FusedDatasetFile.getFileObject().toPath());
                        if(FusedDatasetFile.getFileObject().exists())
                        {
                            FusedDatasetFile.getFileObject().delete();
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
		} 
		else
		{
				try 
				{
					// The result is only logged. `get()` rethrows an exception from
					// `doInBackground` wrapped in `ExecutionException`, which is printed, and
					// cleanup still follows.
					Boolean status = get();
					if(debug_flag)
	                {
	                    System.out.println("GenerateFusedDataset - Completed with status: " + status);
	                }
					
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

				if(debug_flag)
                {
                    System.out.println("GenerateFusedDataset - Deleting Intermediate Files.");
                }
                // Runs on the event thread after every normal finish, including a false result.
                DeleteIntermediateFiles();
                if(debug_flag)
                {
                    System.out.println("GenerateFusedDataset - Experiment session ended.");
                }
		}


	}
}

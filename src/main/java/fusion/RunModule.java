/*
 * Runs an external command on a SwingWorker background thread and reports completion on the Swing
 * event thread. doInBackground starts the process, reads its combined output to the end, waits for
 * it, then returns true unless an exception occurred. If moduleDetails_Flag is set, 100 is
 * published to process, and done logs cancellation or the returned status.
 */
package fusion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class RunModule extends SwingWorker<Boolean, Integer>{
	ArrayList<String> argumentsArray;
	boolean moduleDetails_Flag = false;
	boolean debug_flag = false;


/**
 * The list is copied, so later changes to the caller's list leave the command unchanged; the first
 * element is the program and the rest its arguments.
 */
public RunModule(ArrayList commandsArray){
	argumentsArray = new ArrayList<String>(commandsArray);
}
@Override
public Boolean doInBackground() {
	System.out.println ("Runnung DatasetTranslation Thread .....");
	try{
		String[] cmdArray = new String[argumentsArray.size()];
		argumentsArray.toArray(cmdArray);
		if(debug_flag)
			System.out.println("Command String : "+Arrays.deepToString(cmdArray));
		// The error stream is merged into the output, so a program that writes much to it
		// cannot fill its pipe and block.
		Process proc = new ProcessBuilder(cmdArray).redirectErrorStream(true).start();
		BufferedReader in = new  BufferedReader(new InputStreamReader(proc.getInputStream()));
		String line = null;
		// drain the process output so it does not block
		while((line = in.readLine()) != null){
		}
		in.close();
		// The exit value does not affect the result, so a nonzero exit still returns true.
		int exitVal = proc.waitFor();
		if(debug_flag)
			System.out.println("ExitValue: " + exitVal);
	}catch(Exception e){
		e.printStackTrace();
		return false;
	}
		if(moduleDetails_Flag)
			publish(new Integer[] {100});
	System.out.println ("Exiting DatasetTranslation Thread .....");
	return true;
}
@Override
protected void process(List<Integer> Values){	
	// Several publish calls can arrive together in one list, so only the latest value is used.
	int value = Values.get(Values.size() - 1);
	
	SwingUtilities.invokeLater(new Runnable(){
	@Override
	public void run(){	
		
	}});
}
@Override
protected void done(){ 
	if ( isCancelled() ) {
		if(debug_flag)
			System.out.println("DatasetTranslation - Experiment session cancelled by user. Closing Session...");
	} else {
		try {
			// An exception thrown in doInBackground would reach here as an ExecutionException.
			Boolean status = get();
			if(debug_flag)
				System.out.println("DatasetTranslation - Completed with status: "+status);	
		} catch (InterruptedException e) {
			e.printStackTrace();
			if(debug_flag)
				System.out.println("DatasetTranslation - FAILED - InterruptedException");	
		} catch (ExecutionException e) {
			e.printStackTrace();
			if(debug_flag)
				System.out.println("DatasetTranslation - FAILED - ExecutionException");
		}
		if(debug_flag)
			System.out.println("DatasetTranslation - Experiment session ended.");
	}
	

}

}

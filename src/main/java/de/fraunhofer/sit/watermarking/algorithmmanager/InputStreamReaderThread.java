package de.fraunhofer.sit.watermarking.algorithmmanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class is used to listen on the output of the console in a second thread. Due to small buffers of console output in Java you will lose data if you will not care about output data. If the extern application has intermediate results you can only get the results if you have a process which is running dynamically during the execution of the extern application.
 *
 */
public class InputStreamReaderThread extends Thread{

	private final InputStreamReader isr;
	private final BufferedReader br;
	private final boolean displayOutput;
	private final boolean storeOutput;
	private String output = null;
	
	/**
	 * With this constructor the output is never kept, so getOutput returns "" once run ends. Bytes
	 * are decoded with the platform default charset.
	 */
	public InputStreamReaderThread(InputStream is, boolean display) {
		super();
		isr = new InputStreamReader(is);
		br = new BufferedReader(isr);
		displayOutput = display;
		storeOutput = false;
	}

	public InputStreamReaderThread(InputStream is, boolean display, boolean store) {
		super();
		isr = new InputStreamReader(is);
		br = new BufferedReader(isr);
		displayOutput = display;
		storeOutput = store;
	}
	
	/**
	 * Null until run has read to end of stream, and still null if reading failed. Join the thread
	 * before calling this.
	 */
	public String getOutput() {
		return output;
	}

	@Override
	public void run() {
		try {
			StringBuilder output = new StringBuilder();
			String lineSeparator = System.getProperty("line.separator");

			String line;
			while ((line = br.readLine()) != null ) {
				if (storeOutput) {
					// Each line gets the platform line separator, including the last one.
					output.append(line).append(lineSeparator);
				}
				if(displayOutput) {
					System.out.println(line);
				}
			}
			this.output = output.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}

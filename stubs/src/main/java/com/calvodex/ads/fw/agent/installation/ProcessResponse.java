/* Stand-in for the maker's framework class ProcessResponse: the exit status, output and error text of a command run
   on a remote host. */
package com.calvodex.ads.fw.agent.installation;

public class ProcessResponse
{
	private final int processStatus;
	private final String outputstream;
	private final String errorstream;

	public ProcessResponse(int processStatus, String outputstream, String errorstream)
	{
		this.processStatus = processStatus;
		this.outputstream = outputstream;
		this.errorstream = errorstream;
	}

	public int getProcessStatus()
	{
		return processStatus;
	}

	public String getOutputstream()
	{
		return outputstream;
	}

	public String getErrorstream()
	{
		return errorstream;
	}
}

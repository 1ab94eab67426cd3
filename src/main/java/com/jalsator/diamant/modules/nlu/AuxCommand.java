/*
 * Maps the command strings the NLU returns to a fixed set of auxiliary commands. A lookup table is
 * built once from every constant's value, so a string can be turned back into its constant.
 */
package com.jalsator.diamant.modules.nlu;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AuxCommand {
	
	NONE("None"),
	REPEAT("RepeatCMD"),
	HELP("HelpCMD"),
	REQUEST_TRANSFER("RequestTransferCMD"),
	RESTART("RestartCMD"),
	EXIT("ExitCMD"),
	THANKS_EXIT("ThanksNExitCMD"),
	REPORT_VERSION("ReportVersionCMD");
	
	private String commandValue;
	
	private static final Map<String, AuxCommand> commandsByValue;
	
    static {
    	commandsByValue = new HashMap<>();
        for (AuxCommand command : EnumSet.allOf(AuxCommand.class)){
        	commandsByValue.put(command.getCommandValue(), command);
        }
    }
    
    private AuxCommand(String commandValue){
        this.commandValue = commandValue;
    }
    
    public String getCommandValue(){
        return commandValue;
    }
    
    /**
     * Any string not in the table falls back to NONE instead of null, including null itself, since
     * no constant's value is null.
     */
    public static AuxCommand getAuxCommand(String commandValue) {
    	AuxCommand variable = commandsByValue.get(commandValue);
    	if(variable == null) {
    		variable = AuxCommand.NONE;
    	}
        return variable;
    }
}

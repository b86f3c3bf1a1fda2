/**
 * Menu bar that forwards each command reaching handleCommand to CommandRouter.handleAction; the
 * owner is only stored.
 */
public class MenuCommandHandler extends AppMenuBar {

	public final MainWindow owner;

	public MenuCommandHandler(MainWindow owner){
	  super();
	  this.owner = owner;
	}

	protected void handleCommand(int parsedCmd){
    	CommandRouter.handleAction(parsedCmd);

	}

}

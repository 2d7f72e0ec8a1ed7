/*
 * Bukkit plugin that fetches the latest statuses of one configured Twitter account as XML and
 * shows their text in chat, either to one player or to every online player. Settings live in the
 * plugin config, which loadConfiguration fills with defaults on enable; the /westwit command reads
 * and changes them, and /tweets fetches for the player who typed it. getTweet reads the config on
 * the calling thread and does the fetch and parsing in an asynchronous task. An optional repeating
 * broadcast is tracked by the scheduler id in taskTweets, which onEnable, onDisable and the
 * interval and reload subcommands start and cancel.
 */
package me.alsavel.westwit;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WesTwit extends JavaPlugin {	
	/**
	 * Shared logger obtained by the name "Minecraft"; the enable and disable lines and the
	 * fetch-failure message all go through it.
	 */
	private static final Logger log = Logger.getLogger("Minecraft");
	/**
	 * Built with this plugin instance at field initialisation; it only starts receiving events
	 * once onEnable registers it.
	 */
	private WesTwitPlayerListener playerListener = new WesTwitPlayerListener(this);
	/**
	 * Scheduler id of the repeating broadcast task, with 0 meaning none is scheduled: every cancel
	 * path resets it to 0, and the enable-interval path starts a task only while it is 0.
	 */
	public int taskTweets;	
	
	/**
	 * addDefault only registers fallback values; copyDefaults(true) then writes any keys missing
	 * from the loaded config, and saveConfig persists them, so the file ends up holding all seven
	 * keys while values already set are kept.
	 */
	public void loadConfiguration() {
		String path;
		
		path = "Config.account.name";
	    getConfig().addDefault(path, "jeb_");
	    
	    path = "Config.account.display";
	    getConfig().addDefault(path, true);
	    
	    path = "Config.color";
	    getConfig().addDefault(path, "White");
	    
	    path = "Config.count";
	    // Sent as the count query parameter of the fetch; the count subcommand accepts only 1 to
	    // 200.
	    getConfig().addDefault(path, 5);
	    
	    path = "Config.interval.enabled";
	    getConfig().addDefault(path, false);
	    
	    path = "Config.interval.seconds";
	    // Converted to ticks in timeTweets, so the default of 900 seconds becomes a period of
	    // 18000 ticks.
	    getConfig().addDefault(path, 900);
	    
	    path = "Config.onPlayerJoin";
	    getConfig().addDefault(path, false);
	    
	    getConfig().options().copyDefaults(true);
	    saveConfig();
	}
	
	public void onEnable() {
		// Must run first, since the interval check below and every later command read these keys.
		loadConfiguration();
		
		log.info(String.format("[%s] Enabled Version %s", getDescription().getName(), getDescription().getVersion()));
		
		getServer().getPluginManager().registerEvents(playerListener, this);
		
	    // With intervals disabled no task is scheduled, so taskTweets is set to the 0 that the
	    // cancel checks test for.
	    if (getConfig().getBoolean("Config.interval.enabled")) {
	    	timeTweets();
	    } else {
	    	taskTweets = 0;
	    }
	}
	
	public void onDisable() {		
		log.info(String.format("[%s] Disabled Version %s", getDescription().getName(), getDescription().getVersion()));
		
		// Cancels the repeating broadcast so it does not keep firing after the plugin is disabled.
		if (taskTweets != 0) {
			getServer().getScheduler().cancelTask(taskTweets);
			taskTweets = 0;
		}
	}
	
	/**
	 * player stays null for the console and other non-player senders, which the handlers use to
	 * skip permission checks; returning false lets Bukkit show the command's usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {	
	    Player player = null;
	 
	    if (sender instanceof Player) {
	        player = (Player) sender;
	    }
	    
		if (cmd.getName().equalsIgnoreCase("westwit")) {
			return westwit(sender, cmd, commandLabel, args, player);
	    } else if (cmd.getName().equalsIgnoreCase("tweets")) {
			return tweets(sender, cmd, commandLabel, args, player);
	    } else {
	    	return false;
	    }
	}
	
    /**
     * Dispatches on the argument count: one argument reads a setting or runs an action, two
     * arguments set a value (or, for interval, read one), three arguments set an interval value.
     * Each subcommand checks its own permission node only when the sender is a player, so the
     * console can use everything; a denied player gets the error and true, so no usage text is
     * added.
     */
    public boolean westwit(CommandSender sender, Command cmd, String commandLabel, String[] args, Player player) {
    	if (args.length == 2) {
    		if (args[0].equalsIgnoreCase("help") || (args[0].equalsIgnoreCase("?"))) {
    			if ((player != null) && !player.hasPermission("westwit.help")) {
					permissionError(sender);
					return true;
				} else if (isParsableToInt(args[1])) {
    				helpPage(sender, Integer.parseInt(args[1]));
    			} else {
    				sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.RED + " Not a valid page number!");
    			}
    		} else if (args[0].equalsIgnoreCase("color")) {
    			if ((player != null) && !player.hasPermission("westwit.color")) {
					permissionError(sender);
					return true;
				} else if ((args[1].equalsIgnoreCase("white")) || (args[1].equalsIgnoreCase("red")) || (args[1].equalsIgnoreCase("green")) || (args[1].equalsIgnoreCase("blue")) || (args[1].equalsIgnoreCase("yellow")) || (args[1].equalsIgnoreCase("gold")) || (args[1].equalsIgnoreCase("aqua")) || (args[1].equalsIgnoreCase("black")) || (args[1].equalsIgnoreCase("gray")) || (args[1].equalsIgnoreCase("darkaqua")) || (args[1].equalsIgnoreCase("darkblue")) || (args[1].equalsIgnoreCase("darkgray")) || (args[1].equalsIgnoreCase("darkgreen")) || (args[1].equalsIgnoreCase("purple")) || (args[1].equalsIgnoreCase("darkpurple")) || (args[1].equalsIgnoreCase("darkred"))) {
    				getConfig().set("Config.color", args[1]);
    				sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Color set to " + args[1] + ".");
    			} else {
    				sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.RED + "You need to input a valid color.");
    			}
    		} else if (args[0].equalsIgnoreCase("account")) {
    			if ((player != null) && !player.hasPermission("westwit.account")) {
    				permissionError(sender);
					return true;
				} else {
    				// Any string is accepted; it is URL-encoded only when the fetch URL is built.
    				getConfig().set("Config.account.name", args[1]);
    				sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Account set to " + args[1] + ".");
				}
    		} else if (args[0].equalsIgnoreCase("accountdisplay")) {
    			if ((player != null) && (!player.hasPermission("westwit.accountdisplay"))) {
					permissionError(sender);
					return true;
				} else if ((args[1].equalsIgnoreCase("true")) || (args[1].equalsIgnoreCase("false"))) {
    				if (args[1].equalsIgnoreCase("true")) {
    					getConfig().set("Config.account.display", true);
    					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Account display set to " + args[1] + ".");
    				} else if (args[1].equalsIgnoreCase("false")) {
    					getConfig().set("Config.account.display", false);
    					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Account display set to " + args[1] + ".");
    				}
    			} else {
    				sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.RED + "You need to input true or false for account display.");
    			}
    		} else if (args[0].equalsIgnoreCase("playerjoin")) {
    			if ((player != null) && (!player.hasPermission("westwit.playerjoin"))) {
					permissionError(sender);
					return true;
				} else if ((args[1].equalsIgnoreCase("true")) || (args[1].equalsIgnoreCase("false"))) {
    				if (args[1].equalsIgnoreCase("true")) {
    					getConfig().set("Config.onPlayerJoin", true);
    					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " onPlayerJoin set to " + "true" + ".");
    				} else if (args[1].equalsIgnoreCase("false")) {
    					getConfig().set("Config.onPlayerJoin", false);
    					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " onPlayerJoin set to " + "false" + ".");
    				}
    			} else {
    				sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.RED + "You need to input true or false for onPlayerJoin.");
    			}
    		} else if (args[0].equalsIgnoreCase("count")) {
    			if ((player != null) && !player.hasPermission("westwit.count")) {
					permissionError(sender);
					return true;
				} else if (isParsableToInt(args[1])) {
					// Range 1 to 200 inclusive, e.g. "0" and "201" both get the range message and
					// leave the config unchanged.
					if ((Integer.parseInt(args[1]) <= 200) && (Integer.parseInt(args[1]) >= 1)){
    					getConfig().set("Config.count", Integer.parseInt(args[1]));
    					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Count set to " + args[1] + ".");
    				} else {
    					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.RED + " Maximum value for tweet count is 200!");
    				}
    			} else {
    				sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.RED + " Not a valid tweet count!");
    			}
    		} else if (args[0].equalsIgnoreCase("interval")) {
    			// With only two arguments the interval subcommands just report the current value;
    			// changing one needs a third argument.
    			if (args[1].equalsIgnoreCase("enabled")) {
    				if ((player != null) && !player.hasPermission("westwit.interval.enabled")) {
    					permissionError(sender);
    					return true;
    				}    				
    				sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Interval enabled is " + Boolean.toString(getConfig().getBoolean("Config.interval.enabled")) + ".");
    			} else if (args[1].equalsIgnoreCase("seconds")) {
    				if ((player != null) && !player.hasPermission("westwit.interval.seconds")) {
						permissionError(sender);
						return true;
					}
    				sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Inverval seconds is " + Integer.toString(getConfig().getInt("Config.interval.seconds")) + ".");
    			} else {
    				// An unknown interval option returns false, so Bukkit shows the usage text.
    				return false;
    			}
    		} else {
    			return false;
    		}
    		
    		// Reached by every two-argument branch that did not return, so the value set above is
    		// written to disk and then re-read from it.
    		saveConfig();
	    	reloadConfig();
	    } else if (args.length == 3) {
    		if (args[0].equalsIgnoreCase("interval")) {
    			if (args[1].equalsIgnoreCase("enabled")) {
    				if ((player != null) && !player.hasPermission("westwit.interval.enabled")) {
    					permissionError(sender);
    					return true;
    				}
    				if ((args[2].equalsIgnoreCase("true")) || (args[2].equalsIgnoreCase("false"))) {
    					if (args[2].equalsIgnoreCase("true")){
    						getConfig().set("Config.interval.enabled", true);
    						sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Interval enabled set to " + "true" + ".");
    						
    						// Only starts a task when none is running, so sending "true" twice
    						// does not schedule a second broadcast.
    						if (taskTweets == 0) {
    							timeTweets();
    						}
    					} else if (args[2].equalsIgnoreCase("false")){
    						getConfig().set("Config.interval.enabled", false);
    						sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Inverval enabled set to " + "false" + ".");
    						
    						// Stops the running broadcast and marks it gone so a later enable can
    						// start a new one.
    						if (taskTweets != 0) {
    							getServer().getScheduler().cancelTask(taskTweets);
    							taskTweets = 0;
    						}
    					}
    					// Saved here without a reload; the in-memory value set above is already
    					// current.
    					saveConfig();
    				} else {
    					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.RED + "You need to input true or false for interval enabled.");
    				}	
    			} else if (args[1].equalsIgnoreCase("seconds")) {
    				if ((player != null) && !player.hasPermission("westwit.interval.seconds")) {
						permissionError(sender);
						return true;
					} else if (isParsableToInt(args[2]) && Integer.parseInt(args[2]) > 0) {
    					getConfig().set("Config.interval.seconds", Integer.parseInt(args[2]));
    					// Saved before the reload so the reload reads back the new value, which
    					// timeTweets then uses for its period.
    					saveConfig();
    					reloadConfig();
    					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Interval seconds set to " + args[2] + ".");
    					
    					// A running task keeps its old period, so it is cancelled and, if
    					// intervals are enabled, restarted; e.g. 60 seconds gives a new period of
    					// 1200 ticks.
    					if (taskTweets != 0) {
							getServer().getScheduler().cancelTask(taskTweets);
							taskTweets = 0;
						}
							
    					if (taskTweets == 0 && getConfig().getBoolean("Config.interval.enabled") == true) {
							timeTweets();
						}
					} else {
    					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.RED + " Not valid seconds!");
					}
    			} else {
    				return false;
    			}
    		} else {
    			return false;
    		}
	    } else if (args.length == 1) {
	    	if (args[0].equalsIgnoreCase("help") || (args[0].equalsIgnoreCase("?"))) {
				if ((player != null) && !player.hasPermission("westwit.help")) {
					permissionError(sender);
					return true;
				} else {
					helpPage(sender,1);
				}
	    	} else if (args[0].equalsIgnoreCase("broadcast")) {
	    		if ((player != null) && !player.hasPermission("westwit.broadcast")) {
					permissionError(sender);
					return true;
				}
	    		sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Broadcasting tweet(s)...");
	    		// Empty player name with type "global": the tweets go to everyone, not to one
	    		// player.
	    		getTweet(Integer.toString(getConfig().getInt("Config.count")), "", "global");
	    	} else if (args[0].equalsIgnoreCase("reload")) {
	    		if ((player != null) && !player.hasPermission("westwit.reload")) {
					permissionError(sender);
					return true;
				} else {
					// Re-reads the file, so hand edits take effect; the task is then cancelled and
					// restarted only if intervals are still enabled, so a changed period or
					// enabled flag applies.
					reloadConfig();
					
					if (taskTweets != 0) {
						getServer().getScheduler().cancelTask(taskTweets);
						taskTweets = 0;
					}
					
					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Config reloaded.");
					
					if (getConfig().getBoolean("Config.interval.enabled") == true) {
						timeTweets();
					}
				}
    		} else if (args[0].equalsIgnoreCase("colors")) {
    			if ((player != null) && !player.hasPermission("westwit.colors")) {
					permissionError(sender);
					return true;
				} else {
					// Each name is shown in its own color, and the names match those accepted by
					// the color subcommand.
					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Colors: " + ChatColor.WHITE + "white " + ChatColor.RED + "red " + ChatColor.DARK_RED + "darkred " + ChatColor.GREEN + "green " + ChatColor.DARK_GREEN + "darkgreen " + ChatColor.BLUE + "blue " + ChatColor.DARK_BLUE + "darkblue " + ChatColor.YELLOW + "yellow " + ChatColor.GOLD + "gold " + ChatColor.AQUA + "aqua " + ChatColor.DARK_AQUA + "darkaqua " + ChatColor.BLACK + "black " + ChatColor.GRAY + "gray " + ChatColor.DARK_GRAY + "darkgray " + ChatColor.LIGHT_PURPLE + "purple " + ChatColor.DARK_PURPLE + "darkpurple ");
				}    			
    		} else if (args[0].equalsIgnoreCase("color")) {
    			if ((player != null) && !player.hasPermission("westwit.color")) {
					permissionError(sender);
					return true;
				} else {
					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Color is " + getConfig().getString("Config.color") + ".");
				}
    		} else if (args[0].equalsIgnoreCase("account")) {
    			if ((player != null) && !player.hasPermission("westwit.account")) {
					permissionError(sender);
					return true;
				} else {
					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Twitter account is " + getConfig().getString("Config.account.name") + ".");
				}
    		} else if (args[0].equalsIgnoreCase("count")) {
    			if ((player != null) && !player.hasPermission("westwit.count")) {
					permissionError(sender);
					return true;
				} else {
    				sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Tweet count is " + Integer.toString(getConfig().getInt("Config.count")) + ".");
    			}
    		} else if (args[0].equalsIgnoreCase("playerjoin")) {
    			if ((player != null) && !player.hasPermission("westwit.playerjoin")) {
					permissionError(sender);
					return true;
				} else {
					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " onPlayerJoin is " + Boolean.toString(getConfig().getBoolean("Config.onPlayerJoin")) + ".");
				}
    		} else if (args[0].equalsIgnoreCase("accountdisplay")) {
    			if ((player != null) && !player.hasPermission("westwit.accountdisplay")) {
					permissionError(sender);
					return true;
				} else {
					sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Account display is " + Boolean.toString(getConfig().getBoolean("Config.account.display")) + ".");
				}
    		} else {
    			return false;
    		}
	    }
	    
    	// Zero or more than three arguments skip every branch above and return false for the usage
    	// text; all other paths that reach here return true.
    	if ((args.length > 3) || (args.length == 0)) {
    		return false;
	    } else {
	    	return true;
	    }
    }
    
    /**
     * Only a player can use this, since the tweets are sent to that player by name; the console
     * gets a message instead of a fetch.
     */
    public boolean tweets(CommandSender sender, Command cmd, String commandLabel, String[] args, Player player) {
    	if ((player != null) && !player.hasPermission("westwit.tweets")) {
			permissionError(sender);
			return true;
		} else if (player == null) {
			sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.RED + " Only a player can retrieve tweet(s).");
			return true;
		} else {
			sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.WHITE + " Retrieving tweet(s)...");
		}
		
		// Passes the player's name with type "player", so getTweet sends each status only to this
		// player.
		getTweet(Integer.toString(getConfig().getInt("Config.count")),player.getName(), "player");
		return true;
    }
    
   /**
    * Reads account, display flag and color on the calling thread, turns them into a chat color and
    * an account tag, then hands the network fetch and message sending to an asynchronous task.
    * count is placed in the request unencoded; the callers in this file pass Integer.toString
    * output, so it holds only digits and an optional minus sign.
    */
   public void getTweet(String count, String playerName, String type) {        
        // Looked up before the task is scheduled; the "player" type sends to it and the failure
        // handler messages it when it is not null.
        Player player = Bukkit.getPlayer(playerName);
        
        String account = getConfig().getString("Config.account.name");
        boolean accountdisplay = getConfig().getBoolean("Config.account.display");
        String msgColor = getConfig().getString("Config.color");
        
      	ChatColor txtMsgColor;
      	String accountTag;
        
        // Case-insensitive name match; e.g. "purple" gives LIGHT_PURPLE, and any unrecognised name
        // falls back to white.
        if (msgColor.equalsIgnoreCase("white")) {
        	txtMsgColor = ChatColor.WHITE;
        } else if (msgColor.equalsIgnoreCase("red")) {
        	txtMsgColor = ChatColor.RED;
        } else if (msgColor.equalsIgnoreCase("green")) {
        	txtMsgColor = ChatColor.GREEN;
        } else if (msgColor.equalsIgnoreCase("blue")) {
        	txtMsgColor = ChatColor.BLUE;
        } else if (msgColor.equalsIgnoreCase("yellow")) {
        	txtMsgColor = ChatColor.YELLOW;
        } else if (msgColor.equalsIgnoreCase("gold")) {
        	txtMsgColor = ChatColor.GOLD;
        } else if (msgColor.equalsIgnoreCase("aqua")) {
        	txtMsgColor = ChatColor.AQUA;
        } else if (msgColor.equalsIgnoreCase("black")) {
			txtMsgColor = ChatColor.BLACK;
		} else if (msgColor.equalsIgnoreCase("gray")) {
			txtMsgColor = ChatColor.GRAY;
		} else if (msgColor.equalsIgnoreCase("darkaqua")) {
			txtMsgColor = ChatColor.DARK_AQUA;
		} else if (msgColor.equalsIgnoreCase("darkblue")) {
			txtMsgColor = ChatColor.DARK_BLUE;
		} else if (msgColor.equalsIgnoreCase("darkgray")) {
			txtMsgColor = ChatColor.DARK_GRAY;
		} else if (msgColor.equalsIgnoreCase("darkgreen")) {
			txtMsgColor = ChatColor.DARK_GREEN;
		} else if (msgColor.equalsIgnoreCase("purple")) {
			txtMsgColor = ChatColor.LIGHT_PURPLE;
		} else if (msgColor.equalsIgnoreCase("darkpurple")) {
			txtMsgColor = ChatColor.DARK_PURPLE;
		} else if (msgColor.equalsIgnoreCase("darkred")) {
			txtMsgColor = ChatColor.DARK_RED;
		} else {
        	txtMsgColor = ChatColor.WHITE;
        }
		
		// e.g. account "jeb_" with display on gives lines starting "[WesTwit]@jeb_: ", and with
		// display off "[WesTwit]: ".
		if (accountdisplay) {
			accountTag = "@" + account;
		} else {
			accountTag = "";
		}
		
		// The fetch and its messages run off the main server thread, so a slow or unreachable
		// host does not freeze the server.
		getServer().getScheduler().scheduleAsyncDelayedTask(this, new Runnable() {
		    public void run() {
		// Any Throwable, from the network, the parser or a missing text element, lands in the
		// catch; statuses already sent before the failure stay sent and the rest are skipped.
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the remote response
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// The account is UTF-8 URL-encoded so spaces or symbols cannot break the query; e.g.
			// the defaults give id=jeb_ and count=5.
			URL url = new URL("http://api.twitter.com/1/statuses/user_timeline.xml?id=" + URLEncoder.encode(account, "UTF-8") + "&count=" + count);
			InputStream stream = url.openStream();
			Document doc = docBuilder.parse(stream);
			// Merges adjacent text nodes, so the first child read in getTagValue holds the whole
			// status text.
			doc.getDocumentElement().normalize();
			// Every status element in the document, in document order and at any depth.
			NodeList nList = doc.getElementsByTagName("status");
			
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);				
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					// The type strings are compared by reference; the callers in this file pass
					// the literals "player" and "global", which Java interns, so they match these
					// literals.
					if (type == "player") {
						player.sendMessage(ChatColor.AQUA + "[WesTwit]" + accountTag + ": " + txtMsgColor + getTagValue("text", eElement));
					} else if (type == "global") {
						// broadcastMessage sends the line to every online player.
						Bukkit.getServer().broadcastMessage(ChatColor.AQUA + "[WesTwit]" + accountTag + ": " + txtMsgColor + getTagValue("text", eElement));
					}
				}
			}
		} catch (Throwable t) {
			// Logged for every failure, while the in-chat message goes only to a resolved player.
			log.info("[WesTwit] Could not retrieve tweet(s) from Twitter account @" + account + ".");
			if (player != null) {
				player.sendMessage("" + ChatColor.AQUA + "[WesTwit] " + ChatColor.WHITE + "Could not retrieve tweet(s) from Twitter account @" + account + ".");
			}
		}
		    }
		});
	}
 
	/**
	 * Returns the value of the first child of the first sTag element under eElement, e.g. "hello"
	 * for a text element holding hello. If the tag or its child is missing, item(0) returns null
	 * and the next call throws a NullPointerException, which getTweet's catch handles.
	 */
	private static String getTagValue(String sTag, Element eElement) {
		NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        Node nValue = nlList.item(0);
		return nValue.getNodeValue();
	}
	
	/**
	 * True only when parseInt succeeds: "12" and "-3" pass, while "1.5", "" and "99999999999"
	 * fail, the last because it overflows int.
	 */
	private boolean isParsableToInt(String value)
	{
	    try {
	        Integer.parseInt(value);
	        return true;
	    } catch(NumberFormatException nfe) {
	        return false;
	    }
	}
	
	/**
	 * Schedules the repeating broadcast on the main server thread, and getTweet fetches off it.
	 * The first run comes after one full interval, not immediately. Its id is stored so it can be
	 * cancelled later.
	 */
	private void timeTweets() {
		// Read each time a task is scheduled, so changing seconds needs the cancel-and-restart
		// done by the interval and reload subcommands.
		int seconds = getConfig().getInt("Config.interval.seconds");
		// 20 server ticks per second
		long interval = seconds * 20;
		
		// The same interval is both the first delay and the period, e.g. 900 seconds gives runs
		// every 18000 ticks; the returned id replaces any value in taskTweets.
		taskTweets = getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
		    public void run() {
		    	getTweet(Integer.toString(getConfig().getInt("Config.count")), "", "global");
		    }
		}, interval, interval);
	}
    
	/**
	 * Pages 1 to 3 list the commands; a page above 3 gets an error, and 0 or negative pages send
	 * nothing.
	 */
	private void helpPage(CommandSender sender, int page) {
		if (page == 1) {
			sender.sendMessage("" + ChatColor.AQUA + "WesTwit" + ChatColor.WHITE + " commands (page " + ChatColor.GOLD + "1/3" + ChatColor.WHITE + ") []required ()optional");
    		sender.sendMessage("" + ChatColor.GOLD + "/tweets");
    		sender.sendMessage("" + ChatColor.WHITE + "    Get tweet(s) from the speficied Twitter account");
    		sender.sendMessage("" + ChatColor.GOLD + "/westwit ?/help (page)");
    		sender.sendMessage("" + ChatColor.WHITE + "    Shows the help page");
    		sender.sendMessage("" + ChatColor.GOLD + "/westwit count (value)");
    		sender.sendMessage("" + ChatColor.WHITE + "    Get or set the tweet count");
    		sender.sendMessage("" + ChatColor.GOLD + "/westwit colors");
    		sender.sendMessage("" + ChatColor.WHITE + "    Shows valid colors");
		} else if (page == 2) {
			sender.sendMessage("" + ChatColor.AQUA + "WesTwit" + ChatColor.WHITE + " commands (page " + ChatColor.GOLD + "2/3" + ChatColor.WHITE + ")");
    		sender.sendMessage("" + ChatColor.GOLD + "/westwit color (value)");
    		sender.sendMessage("" + ChatColor.WHITE + "    Get or set the text color");
    		sender.sendMessage("" + ChatColor.GOLD + "/westwit account (value)");
    		sender.sendMessage("" + ChatColor.WHITE + "    Get or set the twitter account");
    		sender.sendMessage("" + ChatColor.GOLD + "/westwit playerjoin (value)");
    		sender.sendMessage("" + ChatColor.WHITE + "    Get or set on player join show tweet");
    		sender.sendMessage("" + ChatColor.GOLD + "/westwit accountdisplay (value)");
    		sender.sendMessage("" + ChatColor.WHITE + "    Get or set if the Twitter account name should be visible");
		} else if (page == 3) {
			sender.sendMessage("" + ChatColor.AQUA + "WesTwit" + ChatColor.WHITE + " commands (page " + ChatColor.GOLD + "3/3" + ChatColor.WHITE + ")");
			sender.sendMessage("" + ChatColor.GOLD + "/westwit interval enabled (value)");
    		sender.sendMessage("" + ChatColor.WHITE + "    Get or set if broadcasting the tweet(s) in a interval is enabled");
    		sender.sendMessage("" + ChatColor.GOLD + "/westwit interval seconds (value)");
    		sender.sendMessage("" + ChatColor.WHITE + "    Get or set the interval between broadcasting tweet(s) if interval enabled is true");
    		sender.sendMessage("" + ChatColor.GOLD + "/westwit broadcast");
    		sender.sendMessage("" + ChatColor.WHITE + "    Force a tweet(s) broadcast");
    		sender.sendMessage("" + ChatColor.GOLD + "/westwit reload");
    		sender.sendMessage("" + ChatColor.WHITE + "    Reloads the config");
		} else if (page > 3) {
    		sender.sendMessage("" + ChatColor.AQUA + "[WesTwit]" + ChatColor.RED + " There are only 3 pages!");
    	}
	}
	
	/**
	 * Shared by every handler for a player lacking the permission node; the caller then returns
	 * true.
	 */
	private void permissionError(CommandSender sender) {
		sender.sendMessage(ChatColor.RED + "You do not have permission to use this command!");
	}
}

/*
 * Binds saved server entries to list rows. For each position it reuses or inflates a row, sets the
 * title from the entry's name, builds a one-line status text whose format depends on the server
 * type string, and tints an icon by running state. A right-hand icon switches between start and
 * stop and reports taps to the supplied callback as an event name plus the row position. In widget
 * configuration mode each row also has a checkbox whose state is kept by position in checkedItems,
 * so selections survive row recycling. All row data comes from the DataSaveServers objects in the
 * list shared with the base adapter.
 */
package com.seldetra.serversultimate.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimatepro.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lint suppression covers the HashMap keyed by Integer below, which lint would otherwise flag
 * in favour of SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class ServerListAdapter extends ArrayAdapter<DataSaveServers> {

	/**
	 * Same list instance handed to the base ArrayAdapter, so the base class's count and the
	 * lookups in getView index the same data.
	 */
	private ArrayList<DataSaveServers> items;
	/**
	 * Chooses both the row layout and whether the checkbox logic runs; only the exact value
	 * "viewWidgetConfig" changes behaviour, and any other value uses layoutResId with no checkbox.
	 */
	String viewType = "viewStart";
	/**
	 * Maps row position to true for every checked row; unchecking removes the key instead of
	 * storing false, so the key set alone is the current selection. Keys are positions, so they
	 * stay meaningful only while the list order is unchanged.
	 */
	public HashMap<Integer, Boolean> checkedItems = new HashMap<>();
	/**
	 * Receives "imageright1_start" or "imageright1_stop" together with the row position when the
	 * right-hand icon is tapped.
	 */
	StringIntCallback listener = null;
	/**
	 * Layout used for rows outside widget configuration mode.
	 */
	int layoutResId = 0;
	
    /**
     * Keeps its own references to the list and layout because getView inflates and indexes rows
     * itself instead of using the base class's view creation.
     */
    public ServerListAdapter(final Context context, int layoutResId, ArrayList<DataSaveServers> items, String viewType, final StringIntCallback listener) {
            super(context, layoutResId, items);
            this.items = items;
            this.viewType = viewType;
            this.listener = listener;
            this.layoutResId = layoutResId;
    }

    @SuppressWarnings("deprecation")
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A row is inflated only when none is recycled; a recycled row keeps the layout it was
            // built with, so this relies on every row of one adapter sharing the same viewType.
            if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if(viewType.equals("viewWidgetConfig"))
                    	v = vi.inflate(R.layout.widgetconfig_item, null);
                    else
                    	v = vi.inflate(layoutResId, null);
            }
            // For a null entry nothing is bound and the row is returned as it is.
            DataSaveServers o = items.get(position);
            if (o != null) {
            	TextView text1 = null;
	            TextView text2 = null;
	            ImageViewColor image1 = null;
	            ImageViewColor imageright1 = null;
	    		
	            // Any of these is null if the inflated layout lacks that id, which is why each one
	            // is checked before use further down.
	            text1 = (TextView)v.findViewById(R.id.text1);
	            text2 = (TextView)v.findViewById(R.id.text2);
	            image1 = (ImageViewColor)v.findViewById(R.id.image1);
	            imageright1 = (ImageViewColor)v.findViewById(R.id.image2);
	            
            	String _title = o.general_name;
            	
            	// The icon falls back to the launcher drawable when the server type has no entry
            	// in the definitions map; the map is fetched twice, once for the check and once
            	// for the lookup.
            	int image=R.drawable.ic_launcher_white;
            	if(ServerTypes.getServerDefinitions(getContext()).get(o.general_servertype) != null) {
            		image = ServerTypes.getServerDefinitions(getContext()).get(o.general_servertype).icon;
            	}
            	
            	String _desc = "";
            	// The status text is chosen by exact, case-sensitive comparison of the type
            	// string, and the first matching branch wins, so a type listed in an earlier
            	// branch never reaches a later one.
            	if(o.general_servertype.equals("rcconnectto1")) {
            		_desc = o.general_ip+" - "+o.general_port1;
            		// This type replaces the icon found above, and its text shows address and port
            		// with no running state.
            		image = R.drawable.icon2_laptop;
            	} else if(o.general_servertype.equals("wolc1")) {
            		// Uses the string form of the port, so the stored text is shown unchanged.
            		_desc = o.general_is_started? "running - "+o.general_ip+" - "+o.general_port1_string : "not running - "+o.general_ip+" - "+o.general_port1_string;
            	} else if(o.general_servertype.equals("servermonitor1")) {
            		_desc = o.general_is_started? "running - "+o._servermonitor_host+" - "+o._servermonitor_port : "not running - "+o._servermonitor_host+" - "+o._servermonitor_port;
	            } else if(o.general_servertype.equals("torrentdownloader1")) {
	        		// These three types show only the running state, with no address or port.
	        		_desc = o.general_is_started? "running" : "not running";
	            } else if(o.general_servertype.equals("nzbdownloader1")) {
	        		_desc = o.general_is_started? "running" : "not running";
	        	} else if(o.general_servertype.equals("ircbot1")) {
	        		_desc = o.general_is_started? "running" : "not running";
	            } else if(o.general_servertype.equals("caddy1") || o.general_servertype.equals("lighttpd1") || o.general_servertype.equals("nginx1") || o.general_servertype.equals("mysql1") || 
	            		o.general_servertype.equals("php1") || o.general_servertype.equals("phplighttpd1") || 
	            		o.general_servertype.equals("telnetnative1") || o.general_servertype.equals("rsync1") || 
	            		o.general_servertype.equals("unison1") || o.general_servertype.equals("usbip1") || 
	            		o.general_servertype.equals("vnc1")) {
	        		
            		// The forwarded port is shown only when forwarding is on and the forwarded
            		// value is non-zero. For example, port1 8080 with forwarding on and a
            		// forwarded port of 80 gives "started - port 80", while a forwarded value of 0
            		// keeps 8080.
            		int mport1 = o.general_port1;
            		if(o.general_ports_portforwarding && o.general_port1_portforwarding!=0)
            			mport1 = o.general_port1_portforwarding;
            		
	        		_desc = o.general_is_started? "started - port "+mport1 : "stopped - port "+mport1;
	        	} else if(o.general_servertype.equals("caddyphp1") || o.general_servertype.equals("lighttpdphp1") || o.general_servertype.equals("nginxphp1")) {

            		int mport1 = o.general_port1;
            		if(o.general_ports_portforwarding && o.general_port1_portforwarding!=0)
            			mport1 = o.general_port1_portforwarding;
                	// Each port is resolved on its own, so a forwarded port and an unforwarded one
                	// can appear together, e.g. "stopped - ports 80, 9000".
                	int mport2 = o.general_port2;
                	if(o.general_ports_portforwarding && o.general_port2_portforwarding!=0)
                		mport2 = o.general_port2_portforwarding;

            		_desc = o.general_is_started? "started - ports "+mport1+", "+mport2 : "stopped - ports "+mport1+", "+mport2;
	        	} else if(o.general_servertype.equals("caddyphpmysql1") || o.general_servertype.equals("lighttpdphpmysql1") || o.general_servertype.equals("nginxphpmysql1")) {

            		int mport1 = o.general_port1;
            		if(o.general_ports_portforwarding && o.general_port1_portforwarding!=0)
            			mport1 = o.general_port1_portforwarding;
                	int mport2 = o.general_port2;
                	if(o.general_ports_portforwarding && o.general_port2_portforwarding!=0)
                		mport2 = o.general_port2_portforwarding;
                	int mport3 = o.general_port3;
                	if(o.general_ports_portforwarding && o.general_port3_portforwarding!=0)
                		mport3 = o.general_port3_portforwarding;

            		_desc = o.general_is_started? "started - ports "+mport1+", "+mport2+", "+mport3 : "stopped - ports "+mport1+", "+mport2+", "+mport3;
	            } else if(o.general_servertype.equals("x111") || o.general_servertype.equals("dhcpipv41") || 
	            		o.general_servertype.equals("dchub1") || o.general_servertype.equals("syslog1") || 
	            		o.general_servertype.equals("httpsnoop1") || o.general_servertype.equals("httpproxy1") || 
	            		o.general_servertype.equals("icap1") || o.general_servertype.equals("lpd1") || 
	            		o.general_servertype.equals("tt1") || o.general_servertype.equals("tftp1") || 
	            		o.general_servertype.equals("dns1") || o.general_servertype.equals("proxy1") || 
	            		o.general_servertype.equals("memcached1") || o.general_servertype.equals("mongodb1") || 
	            		o.general_servertype.equals("minecraft1") || o.general_servertype.equals("flashpolicy1") || 
	            		o.general_servertype.equals("websocket1") || o.general_servertype.equals("mqtt1") || 
	            		o.general_servertype.equals("rtmp1") || o.general_servertype.equals("rtmpproxy1") || 
	            		o.general_servertype.equals("smpp1") || o.general_servertype.equals("sms1") || 
	            		o.general_servertype.equals("time1") || o.general_servertype.equals("ntp1") || 
	            		o.general_servertype.equals("web1") || o.general_servertype.equals("sip1") || 
	            		o.general_servertype.equals("irc1") || o.general_servertype.equals("test1") || 
	            		o.general_servertype.equals("ftpproxy1")) {
	        		
	        		// These types show only the state and port1, with no forwarding substitution,
	        		// e.g. "started - port 21".
	        		_desc = "";
	        		_desc += o.general_is_started? "started" : "stopped";
	            	_desc += " - port "+o.general_port1;
	            } else if(o.general_servertype.equals("xmpp1") || o.general_servertype.equals("cvs1") || 
	            		o.general_servertype.equals("ftp1") || o.general_servertype.equals("git1") || 
	            		o.general_servertype.equals("rcapp1") || o.general_servertype.equals("webdav1") || 
	            		o.general_servertype.equals("socks1") || o.general_servertype.equals("telnet1") || 
	            		o.general_servertype.equals("ssh1") || o.general_servertype.equals("stomp1") || 
	            		o.general_servertype.equals("styx1")) {

	            	// The singular form applies only to exactly one user: 1 gives "1 user", while
	            	// 0 or 3 give "0 users" and "3 users".
	            	String other_s = o.general_data_users.size()+" users";
	            	if(o.general_data_users.size()==1) other_s = o.general_data_users.size()+" user";
	            	_desc = "";
	            	_desc += o.general_is_started? "started" : "stopped";
	            	_desc += " - "+other_s+" - port "+o.general_port1;
	            } else if(o.general_servertype.equals("icecast1")) {
	            	// Counts the entries in general_data_other, which this branch and several
	            	// below label differently: queues here, then servers, mappings, extensions and
	            	// streams.
	            	String other_s = o.general_data_other.size()+" queues";
	            	if(o.general_data_other.size()==1) other_s = o.general_data_other.size()+" queue";
	            	_desc = "";
	            	_desc += o.general_is_started? "started" : "stopped";
	            	_desc += " - "+other_s+" - port "+o.general_port1;
	            } else if(o.general_servertype.equals("loadbalancer1")) {
	            	String other_s = o.general_data_other.size()+" servers";
	            	if(o.general_data_other.size()==1) other_s = o.general_data_other.size()+" server";
	            	_desc = "";
	            	_desc += o.general_is_started? "started" : "stopped";
	            	_desc += " - "+other_s+" - port "+o.general_port1;
	            } else if(o.general_servertype.equals("upnpportmapper1")) {
	            	String other_s = o.general_data_other.size()+" mappings";
	            	if(o.general_data_other.size()==1) other_s = o.general_data_other.size()+" mapping";
	            	_desc = "";
	            	_desc += o.general_is_started? "running" : "not running";
	            	_desc += " - "+other_s;
	            } else if(o.general_servertype.equals("gopher1")) {
	            	String other_s = o.general_data_other.size()+" extensions";
	            	if(o.general_data_other.size()==1) other_s = o.general_data_other.size()+" extension";
	            	_desc = o.general_is_started? "started" : "stopped";
	            	_desc += " - "+other_s+" - port "+o.general_port1;
	            } else if(o.general_servertype.equals("smb1")) {
	            	_desc = "";
	            	_desc += o.general_is_started? "started" : "stopped";
	            	_desc += " - ports "+o.general_port1+","+o.general_port2+","+o.general_port3+","+o.general_port4;
	            } else if(o.general_servertype.equals("smbnative1")) {
	            	// Same forwarding rule as the multi-port branches above, written as ternaries;
	            	// this branch joins ports with commas and no spaces.
	            	int mport1 = o.general_ports_portforwarding && o.general_port1_portforwarding!=0?o.general_port1_portforwarding:o.general_port1;
	            	int mport2 = o.general_ports_portforwarding && o.general_port2_portforwarding!=0?o.general_port2_portforwarding:o.general_port2;
	            	int mport3 = o.general_ports_portforwarding && o.general_port3_portforwarding!=0?o.general_port3_portforwarding:o.general_port3;
	            	int mport4 = o.general_ports_portforwarding && o.general_port4_portforwarding!=0?o.general_port4_portforwarding:o.general_port4;
	            	_desc = o.general_is_started? "started - ports "+mport1+","+mport2+","+mport3+","+mport4 : "stopped - ports "+mport1+","+mport2+","+mport3+","+mport4;
	            } else if(o.general_servertype.equals("dhcpproxy1") || o.general_servertype.equals("ed2k1") || 
	            		o.general_servertype.equals("napster1") || o.general_servertype.equals("radius1")) {
	            	// Shows two configured ports, with no forwarding substitution.
	            	_desc = o.general_is_started? "started" : "stopped";
	            	_desc += " - ports "+o.general_port1+","+o.general_port2;
	            } else if(o.general_servertype.equals("pxe1") || o.general_servertype.equals("radiusproxy1")) {
	            	_desc = o.general_is_started? "started" : "stopped";
	            	_desc += " - ports "+o.general_port1+","+o.general_port2+","+o.general_port3;
	            } else if(o.general_servertype.equals("pf1") || o.general_servertype.equals("trigger1")) {
	            	_desc = o.general_is_started? "started" : "stopped";
	            	// Shows the number of stored rules instead of a port.
	            	_desc += " - rules "+o.general_data_rules.size();
	            } else if(o.general_servertype.equals("dlna1") || o.general_servertype.equals("afp1") || 
	            		o.general_servertype.equals("iscsi1") || o.general_servertype.equals("nfs1")) {
	            	_desc = o.general_is_started? "started" : "stopped";
	            	// Shows port1 and the number of configured roots, e.g. "started - port 8200 -
	            	// roots 2".
	            	_desc += " - port "+o.general_port1+" - roots "+o.general_data_roots.size();
	            } else if(o.general_servertype.equals("ogg1")) {
	            	_desc = o.general_is_started? "started" : "stopped";
	            	_desc += " - port "+o.general_port1+" - streams "+o.general_data_other.size();
	            } else if(o.general_servertype.equals("dydns1")) {
	            	_desc = o.general_is_started? "started" : "stopped";
	            } else if(o.general_servertype.equals("dlnanative1")) {
	            	_desc = o.general_is_started? "started" : "stopped";
	            	_desc += " - roots "+o.general_data_roots.size();
	            } else if(o.general_servertype.equals("dhcpnativeipv41") || o.general_servertype.equals("dnsnative1") || 
	            		o.general_servertype.equals("ftpnative1") || o.general_servertype.equals("tftpnative1") || 
	            		o.general_servertype.equals("webnative1")) {

	            	_desc = o.general_is_started? "started" : "stopped";
            		// Here the forwarded value replaces port1 whenever forwarding is enabled,
            		// without the non-zero test used in the branches above.
            		int mport1 = o.general_port1;
            		if(o.general_ports_portforwarding)
            			mport1 = o.general_port1_portforwarding;
	            	_desc += " - port "+mport1;
	            } else if(o.general_servertype.equals("dnsmasq1")) {
	            	_desc = o.general_is_started? "started" : "stopped";
            		// With forwarding on, all three forwarded ports are shown together; otherwise
            		// all three configured ports are shown, never a mix.
            		if(o.general_ports_portforwarding)
            			_desc += " - ports "+o.general_port1_portforwarding+","+o.general_port2_portforwarding+","+o.general_port3_portforwarding;
            		else
            			_desc += " - ports "+o.general_port1+","+o.general_port2+","+o.general_port3;
	            } else if(o.general_servertype.equals("multicastdns1")) {

	            	String _type = o._multicastdns_type;
	            	// Keeps the shown type at most 20 characters: a 25-character type becomes its
	            	// first 17 characters plus "...", exactly 20.
	            	if(_type.length()>20) _type = _type.substring(0, 17) + "...";

	            	_desc = o.general_is_started? "started" : "stopped";
	            	_desc += " - port "+o._multicastdns_port+" - type "+_type;
	        	} else if(o.general_servertype.equals("email1")) {

	            	String other_s = o.general_data_users.size()+" users";
	            	if(o.general_data_users.size()==1) other_s = o.general_data_users.size()+" user";
	            	_desc = "";
	            	_desc += o.general_is_started? "started" : "stopped";
	            	// The two ports are joined with a slash, e.g. "started - 2 users - 25/110".
	            	_desc += " - "+other_s+" - "+o.general_port1+"/"+o.general_port2;
	        	} else if(o.general_servertype.equals("vpn1")) {

	            	_desc = "";
	        		if(o._vpn_management_enable)
	        			_desc += o.general_is_started? "started" : "stopped";
	        		else
	        			_desc += o.general_is_started? "started" : "stopped";
	            	
	            	if(o._vpn_management_enable)
	            		_desc += " - ports "+o.general_port1+","+o.general_port2;
	            	else
	            		_desc += " - port "+o.general_port1;
	        	} else {
	        		// Any type not matched above shows only the running state.
	        		_desc = o.general_is_started? "started" : "stopped";
	        	}
            	
            	if(text1!=null)
	            	text1.setText(_title);
	            if(text2!=null)
	            	text2.setText(_desc);
	            if(image1!=null) {
	            	// If tinting throws, the catch still sets the icon, just without a tint.
	            	try {
		            	// Remote connection entries always use the theme's primary color. For all
		            	// other entries the tint shows state: a fixed color when started and the
		            	// primary color when stopped.
		            	if(o.general_servertype.equals("rcconnectto1")) {
		            		image1.setImageResource(image);
		            		image1.setColorFilter(new ColorStateList(new int[][] {new int[] { android.R.attr.state_enabled }}, new int[] { ThemeUtils.getPrimaryColor(getContext()) }));
		            	} else {
		            		image1.setImageResource(image);
		            		if(o.general_is_started)
		            			image1.setColorFilter(new ColorStateList(new int[][] {new int[] { android.R.attr.state_enabled }}, new int[] { Color.parseColor("#1d97a2") }));
		            		else
			            		image1.setColorFilter(new ColorStateList(new int[][] {new int[] { android.R.attr.state_enabled }}, new int[] { ThemeUtils.getPrimaryColor(getContext()) }));
		            	}
	            	} catch (Exception e) {
	            		image1.setImageResource(image);	            		
	            	}
	            }
	            if(imageright1!=null) {
	            	// The icon shows the action that is available: start while stopped, stop while
	            	// started.
	            	int _imageright1 = R.drawable.icon1_start2_white;
	            	if(o.general_is_started)
	            		_imageright1 = R.drawable.icon1_stop2_white;
	            	imageright1.setImageResource(_imageright1);
	            	imageright1.setColorFilter(new ColorStateList(new int[][] {new int[] { android.R.attr.state_enabled }}, new int[] { ThemeUtils.getPrimaryColor(getContext()) }));

	                // The branch is chosen from the icon picked above, so the event name always
	                // matches the icon shown. The position is captured at each bind, which is why
	                // the listener is replaced on every call.
	                if(_imageright1 == R.drawable.icon1_stop2_white)
		                imageright1.setOnClickListener(new View.OnClickListener() {            
	                        @Override
	                        public void onClick(View v) {
	                			listener.onStringIntEvent("imageright1_stop", position);
	                        }
	                });
	                else
		                imageright1.setOnClickListener(new View.OnClickListener() {            
	                        @Override
	                        public void onClick(View v) {
	                			listener.onStringIntEvent("imageright1_start", position);
	                        }
	                });
	            }
	            if(viewType.equals("viewWidgetConfig")) {
	                // Assumes the widget configuration layout contains this id; only that mode
	                // reaches this line.
	                CheckBox checkbox = (CheckBox) v.findViewById(R.id.selectboxserver);
	                // The listener is attached before setChecked below, so the callback fired by
	                // setChecked writes to this row's position rather than to one captured by an
	                // earlier bind of this recycled view. Since it writes back the value already
	                // stored, the map is left unchanged.
	                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	                    @Override
	                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                        if (isChecked) {
	                            checkedItems.put(position, isChecked);
	                        } else {
	                            checkedItems.remove(position);                        
	                        }                                          
	                    }
	                });
	
	                // any stored entry counts as checked
	                boolean bsh = false;
	                Boolean bb = checkedItems.get(position);
	                if(bb==null) { bsh = false; } else { bsh = true; }
	                checkbox.setChecked(bsh);
	            }
            }
            // Returns the recycled or newly inflated row, now bound to this position.
            return v;
    }
}

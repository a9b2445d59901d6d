package com.pelreren.jss.objects.iosconfigurationprofile;

//Struct which holds a payload name and its per-app VPN UUID, used as an option in a "Per-App VPN" dropdown
public class PerAppVpnSelectOption
{
	/**
	 * Field names are public and used directly; VpnUuid is taken from the vppUuid argument.
	 */
	public String payloadName;
	public String VpnUuid;

	public PerAppVpnSelectOption(String payloadName, String vppUuid)
	{
		this.payloadName = payloadName;
		this.VpnUuid = vppUuid;
	}
}

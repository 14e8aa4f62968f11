/*
 * Builds protobuf GameMessage frames that wrap an Event: the serialized Event becomes the data
 * bytes of an EVENT GameMessage. The public methods build the connect and disconnect messages, and
 * the Event builders take raw payload bytes.
 */
package fi.pridetra.taz.platform.socket.com;

import com.google.protobuf.ByteString;

import fi.pridetra.taz.platform.socket.com.TAZ.ConnectData;
import fi.pridetra.taz.platform.socket.com.TAZ.Event;
import fi.pridetra.taz.platform.socket.com.TAZ.Event.EventType;
import fi.pridetra.taz.platform.socket.com.TAZ.GameMessage;
import fi.pridetra.taz.platform.socket.com.TAZ.GameMessage.GameMessageType;

import java.io.IOException;

public class TAZEventParser {
	
	public static GameMessage buildConnectMessage(String name,long imei) throws IOException
	{
			ConnectData.Builder cdb=ConnectData.newBuilder();
			cdb.setPlayerName(name);
			cdb.setImei(imei);
			
			// ConnectData is serialized and nested as the Event payload, which is then serialized
			// into the GameMessage, so it is encoded twice.
			return buildEventGameMessage(buildEvent(EventType.CONNECT, ByteString.copyFrom(cdb.build().toByteArray())));
	}
	
	public static GameMessage buildDisconnectMessage() throws IOException
	{
			// A disconnect carries no payload.
			return buildEventGameMessage(buildEvent(EventType.DISCONNECT, ByteString.EMPTY));
	}
	
	
	protected static GameMessage buildEventGameMessage(Event data) throws IOException {
		GameMessage.Builder message=GameMessage.newBuilder();
		message.setGameMessageType(GameMessageType.EVENT);
		message.setData(ByteString.copyFrom(data.toByteArray()));
		return message.build();
	}


	protected static Event buildEvent(EventType eventType,ByteString data) {
		Event.Builder event=Event.newBuilder();
		event.setType(eventType);
		event.setData(data);
		return event.build();
	}

	
	/**
	 * Same as the two-argument builder, but also tags the event with a game object id.
	 */
	protected static Event buildEvent(EventType eventType,ByteString data,int gameObjectId) {
		Event.Builder event=Event.newBuilder();
		event.setType(eventType);
		event.setData(data);
		event.setGameObjectId(gameObjectId);
		return event.build();
	}

}

/*
 * Discovers devices on the local network by sending one XML probe over UDP to port 37020 and
 * listening for replies for about five seconds. Each reply's sender address and port, plus up to
 * six tag values pulled from its XML with a plain substring search, become one JSON object. All
 * objects are gathered in one JSON array that is printed to standard output when listening ends.
 */
package obsalor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObsaLor {

    private static final int PORT = 37020; // El puerto del descubrimiento de Hikvision
    /**
     * Used both as the socket's per-receive timeout and as the length of the whole listening
     * window below.
     */
    private static final int TIMEOUT = 5000; // Tiempo de espera de respuesta en milisegundos

    public static void main(String[] args) {
        JSONArray dispositivos = new JSONArray();
          try{
            DatagramSocket socket = new DatagramSocket();
            // Broadcast must be enabled for a broadcast address given as the first argument to be
            // sendable.
            socket.setBroadcast(true);
            socket.setSoTimeout(TIMEOUT); // Establecer timeout para las respuestas

            // Mensaje XML de sondeo
            String mensaje = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Probe><Uuid>13A888A9-F1B1-4020-AE9F-05607682D23B</Uuid><Types>inquiry</Types></Probe>";
            byte[] sendData = mensaje.getBytes(StandardCharsets.UTF_8);
            // Direccion MultiCast (239.255.255.250)
            try {
                // The first argument, if present, replaces the default target. A host name that
                // cannot be resolved throws here and is reported by the catch at the end.
                InetAddress broadcastAddress = InetAddress.getByName(args.length > 0 ? args[0] : "239.255.255.250");
                // The probe is sent once with no retry, so listening only catches devices that
                // answer this single packet.
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcastAddress, PORT);
                socket.send(sendPacket);

                // Del tamano del mayor datagrama UDP, para que ninguna respuesta se corte
                byte[] receiveData = new byte[65535];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                int dispositivosEncontrados = 0;
                long tiempoInicio = System.currentTimeMillis();

                // Elapsed time is checked only before each receive, and a receive can block for a
                // full TIMEOUT. If a reply arrives at 4.9 s, the next receive may wait until about
                // 9.9 s, so the loop can run for almost twice TIMEOUT.
                while (System.currentTimeMillis() - tiempoInicio < TIMEOUT) {
                    // A fresh object is made on each pass. When the receive times out it is simply
                    // dropped.
                    JSONObject dispositivo = new JSONObject();
                    try {
                        // Limpiar el arreglo de datos receiveData antes de recibir la respuesta
                        Arrays.fill(receiveData, (byte) 0);
                        socket.receive(receivePacket);

                        // Decodes only the received byte count, not the whole 65535-byte buffer.
                        String respuesta = new String(receivePacket.getData(), 0, receivePacket.getLength(), StandardCharsets.UTF_8);
                        // Counted before parsing, so N numbers every datagram received. A reply
                        // dropped by the catch below leaves a gap in the numbering.
                        dispositivosEncontrados++;


                        dispositivo.put("N", dispositivosEncontrados);
                        // The address comes from the datagram's sender, not from the reply's XML.
                        dispositivo.put("IP", receivePacket.getAddress().getHostAddress());
                        dispositivo.put("Puerto", receivePacket.getPort());
                        // Each contains check means extraerEntreTags is only called for tags that
                        // appear in the exact form "<Tag>". Tags with attributes are skipped.
                        try {                            
                            // Verifica si contiene la etiqueta DeviceType
                            if (respuesta.contains("<DeviceType>")) {
                                String tipo = extraerEntreTags(respuesta, "DeviceType");
                                dispositivo.put("Tipo", tipo);
                            }

                            // Verifica si contiene la etiqueta DeviceDescription
                            if (respuesta.contains("<DeviceDescription>")) {
                                String descripcion = extraerEntreTags(respuesta, "DeviceDescription");
                                dispositivo.put("DeviceDescription", descripcion);
                            }

                            // Verifica si contiene la etiqueta MAC
                            if (respuesta.contains("<MAC>")) {
                                String mac = extraerEntreTags(respuesta, "MAC");
                                dispositivo.put("MAC", mac);
                            }

                            // Verifica si contiene la etiqueta IPv4Gateway
                            if (respuesta.contains("<IPv4Gateway>")) {
                                String IPv4Gateway = extraerEntreTags(respuesta, "IPv4Gateway");
                                dispositivo.put("IPv4Gateway", IPv4Gateway);
                            }

                            // Verifica si contiene la etiqueta CommandPort
                            if (respuesta.contains("<CommandPort>")) {
                                String CommandPort = extraerEntreTags(respuesta, "CommandPort");
                                dispositivo.put("CommandPort", CommandPort);
                            }

                            // Verifica si contiene la etiqueta IPv4SubnetMask
                            if (respuesta.contains("<IPv4SubnetMask>")) {
                                String IPv4SubnetMask = extraerEntreTags(respuesta, "IPv4SubnetMask");
                                dispositivo.put("IPv4SubnetMask", IPv4SubnetMask);
                            }

                            // Added only if every extraction above completed without throwing.
                            dispositivos.put(dispositivo);
                        }catch (Exception e) {
                            // Se ignoran las respuestas que no se pueden procesar
                        }
                        
                    } catch (SocketTimeoutException e) {
                        // Tiempo de espera sobrepasado, continuar
                    }
                }

                if (dispositivosEncontrados == 0) {
                    // Indented by two spaces. When nothing answered, this prints an empty array.
                    System.out.println(dispositivos.toString(2)); // Imprimir JSONArray formateado
                } else {
                    System.out.println(dispositivos.toString(2)); // Imprimir JSONArray formateado
                }

            } catch (Exception e) {
                // The error text is added as a plain string to the same array, so the output may
                // mix device objects and one message.
                dispositivos.put("Error al enviar/recibir: " + e.getMessage());
                System.out.println(dispositivos);
                e.printStackTrace();
            }

            socket.close();
        } catch (SocketException e) {
            System.out.println("Error al crear el socket: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the text between the first opening tag and the first closing tag, or "" if the
     * closing tag is absent. For "<MAC>aa-bb</MAC>" and "MAC", startPos is 0+5=5 and endPos is 10,
     * giving "aa-bb".
     */
    private static String extraerEntreTags(String xml, String tagName) {
        String startTag = "<" + tagName + ">";
        String endTag = "</" + tagName + ">";
        int startPos = xml.indexOf(startTag) + startTag.length();
        int endPos = xml.indexOf(endTag);
        if (startPos >= 0 && endPos >= 0) {
            return xml.substring(startPos, endPos);
        }
        return "";
    }
}

// Stand-in for the cameras and recorders on the network (not a device): it binds ADDRESS:37020 and,
// for each discovery probe (an inquiry), every device file answers once, from its own
// IPv4Address:37020, with an XML reply whose tags are the file's keys in sorted order.
// Uso: java stubs/Camaras.java ADDRESS DEVICE.properties...

import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public class Camaras {

    private static final int PORT = 37020;

    public static void main(String[] args) throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(args[0], PORT));
        List<DatagramSocket> dispositivos = new ArrayList<>();
        List<byte[]> respuestas = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            Properties propiedades = new Properties();
            try (Reader archivo = Files.newBufferedReader(Path.of(args[i]))) {
                propiedades.load(archivo);
            }
            // Cada clave es una etiqueta, en orden para que la respuesta sea siempre la misma
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ProbeMatch>");
            for (String clave : new TreeSet<>(propiedades.stringPropertyNames())) {
                xml.append("<" + clave + ">" + propiedades.getProperty(clave) + "</" + clave + ">");
            }
            xml.append("</ProbeMatch>");
            respuestas.add(xml.toString().getBytes(StandardCharsets.UTF_8));
            dispositivos.add(new DatagramSocket(new InetSocketAddress(propiedades.getProperty("IPv4Address"), PORT)));
        }
        System.out.println("Escuchando en " + args[0] + ":" + PORT + " con " + dispositivos.size() + " dispositivos");

        byte[] receiveData = new byte[1024];
        while (true) {
            DatagramPacket sondeo = new DatagramPacket(receiveData, receiveData.length);
            socket.receive(sondeo);
            String mensaje = new String(sondeo.getData(), 0, sondeo.getLength(), StandardCharsets.UTF_8);
            if (!mensaje.contains("<Types>inquiry</Types>")) {
                continue;
            }
            for (int i = 0; i < dispositivos.size(); i++) {
                byte[] respuesta = respuestas.get(i);
                dispositivos.get(i).send(new DatagramPacket(respuesta, respuesta.length, sondeo.getSocketAddress()));
            }
        }
    }
}

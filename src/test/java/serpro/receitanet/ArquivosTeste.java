package serpro.receitanet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.CRC32;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import servidor.ServidorReceitanet;

/** Apoio aos testes: arquivos legados no layout documentado, servidor substituto e cliques em diálogos. */
final class ArquivosTeste {

    private static int porta;

    private ArquivosTeste() {
    }

    /** Arquivo legado válido no layout atual: cabeçalho, dois registros de corpo, fim do corpo, um opcional e o trailer. */
    static byte[] legado(final String nome, final int ano, final boolean desenvolvimento) {
        // Here codigoSistema is 10 and codigoProcessamento is 20.
        return montar(nome, ano, desenvolvimento, true);
    }

    /** Arquivo legado válido com o cabeçalho no layout anterior, mais curto. */
    static byte[] legadoAntigo(final String nome, final int ano) {
        return montar(nome, ano, false, false);
    }

    private static byte[] montar(final String nome, final int ano, final boolean desenvolvimento, final boolean atual) {
        try {
            final ByteArrayOutputStream corpo = new ByteArrayOutputStream();
            // The body is two 'C' records followed by the 'F' end record. The body CRC, MD5 and
            // size cover only these records.
            corpo.write(registro('C', "REGISTRO 1", ("Rendimentos do ano " + ano).getBytes(StandardCharsets.ISO_8859_1)));
            corpo.write(registro('C', "REGISTRO 2", new byte[] {0, 1, 2, (byte) 255}));
            corpo.write(registro('F', "", new byte[0]));
            // The optional record comes after 'F', so it is left out of the header's CRC and hash
            // but included in the trailer CRC.
            final byte[] opcional = registro('O', "OPCIONAL", "extra".getBytes(StandardCharsets.ISO_8859_1));
            final CRC32 crc = new CRC32();
            crc.update(corpo.toByteArray());
            // The field widths 10+12+4+14+4+4+2+2+2+1+10 add up to 65, the old-layout size. "NN"
            // sets retificador and pendente to false.
            String campos = String.format("%010d%-12s%-4s%-14s%04d%04d%02d%-2sNN%s%-10s", crc.getValue(), nome, "CPF",
                    "12345678909", 1, ano, 0, "DF", desenvolvimento ? "S" : "N", "1.0");
            if (atual) {
                final StringBuilder hash = new StringBuilder();
                for (final byte b : MessageDigest.getInstance("MD5").digest(corpo.toByteArray())) {
                    hash.append(String.format("%02x", b));
                }
                // Adds 32+10+20+4+4 = 70, for the current layout's 135. The hash is lowercase hex
                // of the body's MD5.
                campos += String.format("%s%010d%-20s%04d%04d", hash, corpo.size(), "", 10, 20);
            }
            // The CRC continues from the body value, so the trailer CRC covers the body followed
            // by the optional record.
            crc.update(opcional);
            final ByteArrayOutputStream arquivo = new ByteArrayOutputStream();
            arquivo.write(registro('H', campos, new byte[0]));
            arquivo.write(corpo.toByteArray());
            arquivo.write(opcional);
            arquivo.write(registro('T', String.format("%010d", crc.getValue()), new byte[0]));
            return arquivo.toByteArray();
        } catch (Exception excecao) {
            throw new IllegalStateException(excecao);
        }
    }

    /** Um registro: tipo, tamanho dos campos, tamanho dos dados, campos e dados. */
    static byte[] registro(final char tipo, final String campos, final byte[] dados) {
        // The prefix is 13 characters: type, 4-digit field length and 8-digit data length. For
        // example, registro('F', "", new byte[0]) gives "F000000000000".
        final byte[] inicio = String.format("%c%04d%08d%s", tipo, campos.length(), dados.length, campos).getBytes(StandardCharsets.ISO_8859_1);
        final byte[] registro = new byte[inicio.length + dados.length];
        System.arraycopy(inicio, 0, registro, 0, inicio.length);
        System.arraycopy(dados, 0, registro, inicio.length, dados.length);
        return registro;
    }

    /** Porta do servidor substituto, iniciado uma vez por execução. */
    static synchronized int portaServidor() {
        // Port 0 lets the server take a free port. synchronized keeps concurrent tests from
        // starting a second server.
        if (porta == 0) {
            porta = new ServidorReceitanet(0).iniciar();
        }
        return porta;
    }

    /** Clica, em até 20 s, no botão com este texto da primeira janela visível que o mostrar. */
    static void clicarQuandoVisivel(final String textoBotao) {
        quandoVisivel(janela -> procurar(janela, AbstractButton.class, textoBotao) != null,
                janela -> procurar(janela, AbstractButton.class, textoBotao).doClick());
    }

    /** Executa a ação, na thread de eventos, na primeira janela visível que atender à condição em até 20 s. */
    static void quandoVisivel(final Predicate<Window> condicao, final Consumer<Window> acao) {
        final Thread usuario = new Thread(() -> {
            // 200 rounds of 100 ms give the roughly 20 s limit.
            for (int tentativa = 0; tentativa < 200; tentativa++) {
                for (final Window janela : Window.getWindows()) {
                    if (janela.isShowing() && condicao.test(janela)) {
                        try {
                            Thread.sleep(200); // deixa a janela terminar de abrir: ao ser exibido, o JOptionPane limpa a escolha
                        } catch (InterruptedException excecao) {
                            return;
                        }
                        // Runs on the event thread, for the first matching window only; then the
                        // search ends.
                        SwingUtilities.invokeLater(() -> acao.accept(janela));
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException excecao) {
                    return;
                }
            }
        });
        // Daemon, so a search that never finds a match does not keep the JVM running.
        usuario.setDaemon(true);
        usuario.start();
    }

    /** Primeiro componente do tipo (e, para botões, com o texto) dentro do container. */
    static <T extends Component> T procurar(final Container container, final Class<T> tipo, final String texto) {
        for (final Component componente : container.getComponents()) {
            // Searches depth-first. When texto is not null, the component is cast to
            // AbstractButton, so a text search only works for button types.
            if (tipo.isInstance(componente) && (texto == null || texto.equals(((AbstractButton) componente).getText()))) {
                return tipo.cast(componente);
            }
            final T achado = componente instanceof Container ? procurar((Container) componente, tipo, texto) : null;
            if (achado != null) {
                return achado;
            }
        }
        return null;
    }

}

package serpro.receitanet;

import java.awt.Window;

import javax.swing.JOptionPane;

/** Controles de interação com o usuário antes da transmissão. */
public final class ControleReceitanet {

    private ControleReceitanet() {
    }

    /** Pede ao usuário que confirme a transmissão para um ambiente que não é o de produção; falso se recusada. */
    public static boolean confirmarTransmissao(final Window janela) {
        final Object[] opcoes = {Mensagens.obter("controle.confirmacao.sim"), Mensagens.obter("controle.confirmacao.nao")};
        final int escolha = JOptionPane.showOptionDialog(janela,
                Mensagens.formatar("controle.confirmacao.mensagem", new Object[] {Mensagens.obter("build.nome")}),
                Mensagens.obter("controle.confirmacao.titulo"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                null, opcoes, opcoes[1]);
        return escolha == 0;
    }

}

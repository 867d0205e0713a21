package br.com.zaltero.baixador

import java.io.File

/**
 * As ações que a tela pode pedir. Cada uma é repassada ao [Motor] ou à [Atualizacao].
 */
open class Acoes {

    // --- o que você manda fazer ---
    open fun analisar(link: String) = Motor.analisar(link)
    /**
     * Passes tipo and altura to Motor.enfileirar as given; nothing here checks altura against
     * a.alturas.
     */
    open fun baixar(a: Analise, tipo: Tipo, altura: Int) = Motor.enfileirar(a, tipo, altura)
    /**
     * Each method only delegates, so any state change happens inside Motor or Atualizacao.
     */
    open fun descartarAnalise() = Motor.limparAnalise()
    open fun fecharRecado() = Motor.limparRecado()

    // --- a fila ---
    open fun cancelar(id: String) = Motor.cancelar(id)
    open fun tentarDeNovo(id: String) = Motor.tentarDeNovo(id)
    open fun limparConcluidas() = Motor.limparConcluidas()

    // --- o motor ---
    open fun atualizarMotor() = Motor.atualizar()

    // --- o app ---
    open fun procurarAtualizacao() = Atualizacao.procurar()
    open fun baixarAtualizacao() = Atualizacao.baixar()
    open fun instalar(arquivo: File) = Atualizacao.instalar(arquivo)
    open fun dispensarNovidades() = Atualizacao.dispensarNovidades()
}

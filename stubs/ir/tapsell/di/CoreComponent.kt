// Stand-in for the Tapsell core's dependency component, part of an ad service not rebuilt here.
package ir.tapsell.di

interface CoreComponent
